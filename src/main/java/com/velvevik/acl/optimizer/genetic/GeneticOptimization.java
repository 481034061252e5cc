/*
 * Runs a mutation-driven search over a list of Individuals, each pairing a Chromosome with its
 * last computed fitness and the best fitness seen along its lineage. In asexual mode each
 * generation hands every individual to a GeneticThreadController, whose operation mutates the
 * chromosome and, through addBetterChromosome, swaps the mutant in for its parent only when it
 * scores better. The list is then re-sorted so index 0 holds the best. evolveForTime repeats this
 * until a time limit, a zero score in reverse mode, a stop request or a long stall, and reports
 * progress through GeneticOptimizerBroker keyed by the current database name. The TimerTask only
 * raises a flag, and the evolving thread polls that flag and does the graph update itself.
 */
package com.velvevik.acl.optimizer.genetic;

import com.velvevik.acl.ALog;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GeneticOptimization 
{

	/**
	 * Share of the population used as parents each generation; at 1.00 every individual is
	 * mutated.
	 */
	protected final double percentMate = 1.00;
	long mTotalGenerations, mCurGeneration;
	long mStartTime, mEndTime;
	long mEvolveEndTime, mCurSeconds, mToRunSeconds;
	boolean mStopNow = false;

	/**
	 * Target for evolveForGenerations; null means no early stop.
	 */
	Double mPerfect = null;

	GeneticOptimizerBroker mGOGB = null;

	/**
	 * Upper bound for the random population size chosen in removeUnFit; Random.nextInt needs it to
	 * be at least 1.
	 */
	int mMaxPopulation = 2;
	boolean mAsexual = false;
	/**
	 * When true, lower fitness is better, and sorting, lineage-best tracking and replacement all
	 * flip direction.
	 */
	boolean mReverseScore = false;

	String mStatus = ""; //$NON-NLS-1$

	// Time controlling garbage
	Timer pulseTimer;
	/**
	 * Set on the timer thread by GeneticOptimizationPulseTask, then polled and cleared by the
	 * evolveForTime loop.
	 */
	boolean timerHasGoneOff;

	/**
	 * Synchronized on this optimizer so concurrent callers take turns adding to the list.
	 */
	public synchronized void addIndividual(Individual ind)
	{
		mPopulation.add(ind);
	}

	/**
	 * Always adds a new individual, scoring it once here; mBestFitness keeps the better of its own
	 * score and the parent's lineage best, e.g. in reverse mode a child scoring 7 under a parent
	 * whose best was 4 keeps 4.
	 */
	public void addChromosome(Chromosome c, Individual parent)
	{
		Individual newInd = new Individual();
		newInd.mChromosome = c;
		newInd.mFitness = c.fitness(); 

		if (parent == null)
		{
			newInd.mBestFitness = newInd.mFitness;
		}
		else if (mReverseScore)
		{
			newInd.mBestFitness = Math.min(newInd.mFitness, parent.mBestFitness);
		}
		else
		{
			newInd.mBestFitness = Math.max(newInd.mFitness, parent.mBestFitness);
		}
		addIndividual(newInd);
	}
	
	/**
	 * Swaps by identity lookup, so the new individual takes the parent's rank until the next sort;
	 * if the parent is no longer in the list, indexOf gives -1 and set throws.
	 */
	protected void replace(Individual oldI, Individual newI)
	{
		int oldindex = mPopulation.indexOf(oldI);
		mPopulation.set(oldindex, newI);
	}

	/**
	 * Unlike addChromosome, this never grows the population: a mutant that does not strictly beat
	 * its parent's current fitness is dropped, and on a tie the parent stays.
	 */
	public void addBetterChromosome(Chromosome c, Individual parent)
	{
		Individual newInd = new Individual();
		newInd.mChromosome = c;
		newInd.mFitness = c.fitness(); 

		if (parent == null)
		{
			newInd.mBestFitness = newInd.mFitness;
		}
		else if (mReverseScore)
		{
			newInd.mBestFitness = Math.min(newInd.mFitness, parent.mBestFitness);
			if (newInd.mFitness < parent.mFitness)
			{
				// New individual is better (lower score), so it takes the parent's place.
				replace(parent, newInd);
			}
		}
		else
		{
			newInd.mBestFitness = Math.max(newInd.mFitness, parent.mBestFitness);
			if (newInd.mFitness > parent.mFitness)
			{
				// New individual is better (higher score), so it takes the parent's place.
				replace(parent, newInd);
			}
		}
	}
	
	class GeneticThreadController<I> extends AParallelThreadController<I>
	{
		public GeneticThreadController(int maxAtTime) {
			super(maxAtTime);
		}

		@Override
		public void operation(I item) {
			
			// Items come from mPopulation, and each mutant competes only against its own parent.
			Individual parent = (Individual)item;
			// Does not matter if parent... just replicate and add to
			// population.
			
			Chromosome mutantC = parent.mChromosome.mutate();
			addBetterChromosome(mutantC, parent);
		}
	};
	
	/**
	 * Passes 3 as maxAtTime to the base controller; makeNewGeneration clears and refills this one
	 * instance every generation.
	 */
	protected GeneticThreadController<Individual> mGTC = new GeneticThreadController<Individual>(3);

	/**
	 * mFitness is refreshed by fitTestPopulation; mBestFitness is the best score across this
	 * individual and its ancestors.
	 */
	public static class Individual
	{
		Chromosome mChromosome;
		double mFitness;
		double mBestFitness;
	}

	public GeneticOptimization(boolean asexual, boolean reverseScore)
	{
		mAsexual = asexual;
		mReverseScore = reverseScore;
	}

	ArrayList<Individual> mPopulation = new ArrayList<Individual>();
	/**
	 * The fixed seed makes removeUnFit pick the same sequence of population sizes on every run.
	 */
	Random mRandom = new Random(3141592);

	public void setMaxPopulation(int maxPopulation)
	{
		mMaxPopulation = maxPopulation;
	}

	public void setASexual(boolean asexual)
	{
		mAsexual = asexual;
	}

	/**
	 * Generations per second, using mEvolveEndTime, which evolveForTime updates after each
	 * generation; e.g. 500 generations in 2000 ms gives 500 / 2000 * 1000 = 250. Returns 0 before
	 * any time has passed.
	 */
	public double getReproductionRate()
	{
		double totalLifeTime = mEvolveEndTime - mStartTime;
		if (totalLifeTime > 0)
		{
			return  mCurGeneration / totalLifeTime * 1000;
		}

		return 0.0;
	}

	public void perfect(double score)
	{
		mPerfect = score;
	}

	/**
	 * Rescores every chromosome, then sorts so that index 0 is best.
	 */
	protected void fitTestPopulation()
	{
		for (Individual ind : mPopulation)
		{
			ind.mFitness = ind.mChromosome.fitness();
		}

		Collections.sort(mPopulation, new FitnessSorter());
	}

	/**
	 * mCurGeneration restarts at 0 here, and the loop stops early once the best score is at least
	 * mPerfect, if a target was set.
	 */
	public void evolveForGenerations(long generations)
	{
		mStartTime = System.currentTimeMillis();
		mCurGeneration = 0;
		while (mCurGeneration < generations)
		{
			evolve();
			mEndTime = System.currentTimeMillis();

			if (mPerfect != null && getBestScore() >= mPerfect)
			{
				break;
			}

			if (mCurGeneration % 100 == 0) {}

			mCurGeneration++;
		}

		mEndTime = System.currentTimeMillis();
	}

	public void stopEvolution()
	{
		mStopNow = true;
	}

	public void evolveForTime(long seconds)
	{
		mToRunSeconds = seconds;
		pulseTimer = new Timer();
		mStartTime = System.currentTimeMillis();			

		boolean stoppingCondition = false;

		// Graph data for this database is cleared first, then the three plotted series are
		// declared.
		GeneticOptimizerBroker.clear(OrbitIO.getCurDb().toString());
		GeneticOptimizerBroker.setMaxTime(OrbitIO.getCurDb().toString(), seconds);
		
		GeneticOptimizerBroker.addConstraintDescriptor(OrbitIO.getCurDb().toString(), "Fitness", Color.MAGENTA, false, 1); //$NON-NLS-1$
		GeneticOptimizerBroker.addConstraintDescriptor(OrbitIO.getCurDb().toString(), "Improvement %", Color.orange, false, 2); //$NON-NLS-1$
		GeneticOptimizerBroker.addConstraintDescriptor(OrbitIO.getCurDb().toString(), "gps", Color.GRAY, false, 3); //$NON-NLS-1$

		// The first pulse fires after 250 ms, and later ones come every 1000 ms through the
		// rescheduling at the bottom of the loop.
		pulseTimer.schedule(new GeneticOptimizationPulseTask(this), 250);

		double lastScore = 0;
		long generationsAtSameScore = 0;

		while (!stoppingCondition)
		{
			evolve();		
			mEvolveEndTime = System.currentTimeMillis();

			mCurGeneration++;

			// Whole seconds by integer division, so 1999 ms counts as 1.
			mCurSeconds = (mEvolveEndTime - mStartTime) / 1000;

			// End conditions:
			// 1.  Evolved for the total time allowed.
			if (mCurSeconds >= seconds)
			{
				stoppingCondition = true;
				mStatus = "Time Limit"; //$NON-NLS-1$
			}

			// evolve leaves the list sorted, so index 0 is the current best.
			double bestScore = mPopulation.get(0).mFitness;

			// End condition 2: perfect solution found.
			if (bestScore == 0 && mReverseScore)
			{
				stoppingCondition = true;
			}						

			// End condition 3: stopped by user...
			if (mStopNow)
			{
				mStatus = "Stopped by " + System.getProperty("user.name"); //$NON-NLS-1$ //$NON-NLS-2$
				stoppingCondition = true;
			}

			// End condition 4: The score hasn't changed in a really really long
			// time.
			if (bestScore == lastScore)
			{
				// Exact double equality: any change in the best score, however small, resets the
				// stall counter.
				generationsAtSameScore++;
			}
			else
			{
				lastScore = bestScore;
				generationsAtSameScore = 0;
			}

			// Converged once the best score has stayed the same for a number of generations
			// scaled by population size and chromosome length.
			if(generationsAtSameScore >= (mMaxPopulation*2*mPopulation.get(0).mChromosome.length() * 25))
			{
				// The stall limit is mMaxPopulation * 2 * chromosome length * 25 generations, e.g.
				// 10 * 2 * 20 * 25 = 10000. For the remaining time, 300 s allowed with 125 s
				// elapsed leaves 175, which is 2 min 55 s, shown as "2:55"; the seconds field is
				// space-padded.
				stoppingCondition = true;
				int min = (int)(seconds - mCurSeconds) / 60;
				int sec = (int)(seconds - mCurSeconds) - min * 60;
				mStatus = String.format("Converged with %d:%2d Remaining",min,sec); //$NON-NLS-1$
			}

			if (!stoppingCondition)
			{
				int min = (int)(seconds - mCurSeconds) / 60;
				int sec = (int)(seconds - mCurSeconds) - min * 60;
				mStatus = String.format("%d:%2d Remain",min,sec); //$NON-NLS-1$
			}			

			// Pulse task updates the graph; then a new timer is set...
			if (timerHasGoneOff || stoppingCondition)
			{
				// The pulse is also forced on the final iteration, so the graph shows the stopping
				// status.
				timerHasGoneOff = false;
				pulseTask();
				pulseTimer.schedule(new GeneticOptimizationPulseTask(this), 1000);
			}
		}

		// A last condition update with the final elapsed time, then the registered finishing
		// functions run.
		mPopulation.get(0).mChromosome.updateCondition(OrbitIO.getCurDb().toString(), mCurSeconds);
		GeneticOptimizerBroker.optimizationFinished(OrbitIO.getCurDb().toString());
	}

	/**
	 * Sends the best chromosome's condition, one generations-per-second point at the current
	 * second, and the status text to this database's graphs.
	 */
	public void pulseTask()
	{
		mPopulation.get(0).mChromosome.updateCondition(OrbitIO.getCurDb().toString(), mCurSeconds);
		GeneticOptimizerBroker.setConstraintValue(OrbitIO.getCurDb().toString(), "gps", mCurSeconds, getReproductionRate()); //$NON-NLS-1$
		GeneticOptimizerBroker.updateGraph(OrbitIO.getCurDb().toString(), mStatus);
	}

	/**
	 * Runs on the Timer thread and does no graph work itself; it raises the flag and cancels
	 * itself, so each scheduled task fires once.
	 */
	class GeneticOptimizationPulseTask extends TimerTask 
	{
		GeneticOptimization go;

		public GeneticOptimizationPulseTask(GeneticOptimization go)
		{
			this.go = go;						
			timerHasGoneOff = false;
		}

		@Override
		public void run() 
		{	
			timerHasGoneOff = true;			
			cancel();
		}
	}

	/**
	 * Returns the first n chromosomes in list order, which is best-first after a sort, or all of
	 * them if n exceeds the size.
	 */
	public ArrayList<Chromosome> getTopOfTheClass(int n)
	{
		ArrayList<Chromosome> top = new ArrayList<Chromosome>();
		for (int i = 0;i < Math.min(mPopulation.size(), n); i++)
		{
			top.add(mPopulation.get(i).mChromosome);
		}
		return top;
	}

	protected void evolve()
	{
		makeNewGeneration();
	}

	/**
	 * First drops every later individual whose fitness equals an earlier one's, keeping the first
	 * occurrence, then cuts the list from the tail to a random size; only trailing entries go, so
	 * a sorted list keeps its best.
	 */
	protected void removeUnFit()
	{
		ArrayList<Individual> unfit = new ArrayList<Individual>();
		for (int i = 0;i < mPopulation.size(); i++)
		{
			for (int j = i + 1; j < mPopulation.size(); j++)
			{
				if (mPopulation.get(i).mFitness == mPopulation.get(j).mFitness)
				{
					if (!unfit.contains(mPopulation.get(j)))
					{
						unfit.add(mPopulation.get(j));
					}
				}
			}
		}
		for(Individual ind : unfit)
		{
			mPopulation.remove(ind);
		}
		unfit.clear();

		// nextInt gives 0 to mMaxPopulation - 1 and the increment shifts it to 1 to
		// mMaxPopulation, e.g. 1 or 2 when mMaxPopulation is 2.
		int newPopulationSize = mRandom.nextInt(mMaxPopulation);
		newPopulationSize++;

		for (int i = newPopulationSize; i < mPopulation.size(); i++)
		{
			unfit.add(mPopulation.get(i));
		}
		for(Individual ind : unfit)
		{
			mPopulation.remove(ind);
		}
	}

	/**
	 * When mAsexual is false, this only re-sorts.
	 */
	protected void makeNewGeneration()
	{			
		if (mAsexual)
		{
			mGTC.clear();
			
			// Add the top percentMate share of the population for parallel mutation
			int totalPop = mPopulation.size();
			int topPercent = (int)(totalPop * percentMate);
			// Ensures at least one parent when percentMate rounds down to zero.
			topPercent = Math.max(topPercent, 1);
			
			for (int i = 0; i < topPercent; i++)
			{
				mGTC.add(mPopulation.get(i));
			}
			
			mGTC.run();
		}

		// Replacements land at their parents' ranks, so this re-sort restores best-first order.
		Collections.sort(mPopulation, new FitnessSorter());
	}

	protected void printPopulation()
	{
		ALog.logInfo("Generation " + mCurGeneration); //$NON-NLS-1$
		for (int i = 0; i < mPopulation.size();i++)
		{
			ALog.logInfo(i + " " + mPopulation.get(i).mFitness); //$NON-NLS-1$
		}
	}

	public Chromosome getBestIndividual()
	{
		return mPopulation.get(0).mChromosome;
	}


	public ArrayList<Chromosome> getSolutions()
	{
		ArrayList<Chromosome> cList = new ArrayList<Chromosome>();

		for (Individual i : mPopulation)
		{
			cList.add(i.mChromosome);
		}

		return cList;
	}

	public double getBestScore()
	{
		return  mPopulation.get(0).mFitness;
	}

	public long getGenerations()
	{
		return mCurGeneration;
	}

	/**
	 * With mReverseScore false a higher fitness sorts first: for 5 vs 8, d = -3 gives 1, so 8
	 * comes first. Reverse mode flips the sign, so 5 comes first.
	 */
	protected class FitnessSorter implements Comparator<Individual>
	{
		public int compare(Individual first, Individual second) 
		{
			int c = 0;
			double d = first.mFitness - second.mFitness;
			if (d < 0)
				c = 1;
			else if (d > 0)
				c = -1;
			else
				c = 0;

			if (mReverseScore)
			{
				c *= -1;
			}

			return c;
		}
	}
}
