package com.velvevik.acl.optimizer.genetic;

import com.velvevik.acl.ALog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Index 0 of the population holds the best individual after each evolve, because selection sorts
 * best-first and keeps it. Higher fitness is better unless mReverseScore is set, in which case
 * lower is better.
 */
public class AGeneticOptimizer
{
	protected final double percentMate = 1.0;
	public final int DEFAULT_MAX_POPULATION = 64;
	protected final boolean mRunParallel;

	long mTotalGenerations; //currently unused
	long mCurGeneration =0;
	long mStartTime;
	long mEndTime;
	long mEvolveEndTime;
	long mCurSeconds;
	long mToRunSeconds;
	boolean mSwitchTimer = false;
	boolean mStopNow = false;
	Double mPerfect = null;
	int mMaxPopulation = DEFAULT_MAX_POPULATION;
	boolean mAsexual = false;
	boolean mReverseScore = false;
	String mStatus = "";
	Timer pulseTimer;
	boolean timerHasGoneOff;
	Random mRandom = new Random(3141592L);

	LinkedList<Double> bestScores = new LinkedList<>();

	class GeneticOptimizationPulseTask extends TimerTask
	{

		AGeneticOptimizer go;

		public GeneticOptimizationPulseTask(AGeneticOptimizer go)
		{
			this.go = go;
			// Each new task clears the flag, so a pulse that fired earlier is not reported twice.
			timerHasGoneOff = false;
		}

		@Override
		public void run()
		{
			// Only raises a flag; the evolution loop reports progress on its own thread. cancel()
			// makes each task fire once.
			timerHasGoneOff = true;
			cancel();
		}

	}

	/**
	 * 
	 * Add your own individual to the population.
	 * 
	 * @param ind
	 *            Individual to add
	 */
	public synchronized  void addIndividual(Individual ind)
	{
		mPopulation.add(ind);
	}

	/**
	 * 
	 * Add a new chromosome to population.
	 * 
	 * @param c
	 *            chromosome to add
	 * @param parent
	 *            parent, use to calculate best score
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
		else
		{
			if (mReverseScore)
			{
				// Minimizing, so the best fitness seen along the line is the lowest.
				newInd.mBestFitness = Math.min(newInd.mFitness, parent.mBestFitness);
			}
			else
			{
				newInd.mBestFitness = Math.max(newInd.mFitness, parent.mBestFitness);
			}
		}
		addIndividual(newInd);
	}

	protected void replace(Individual oldI, Individual newI)
	{
		// indexOf matches by equals, which Individual does not override, so parent must be this
		// exact object in the population or set throws IndexOutOfBoundsException.
		int oldindex = mPopulation.indexOf(oldI);
		mPopulation.set(oldindex, newI);
	}

	/**
	 * 
	 * Add a new chromosome to population, replace parent if better
	 * 
	 * @param c
	 *            chromosome to add
	 * @param parent
	 *            parent, replaced if c is better
	 */
	public void addBetterChromosome(Chromosome c, Individual parent)
	{
		// The child enters the population only by taking a strictly better parent's slot; on a tie
		// or a worse score it is dropped.
		Individual newInd = new Individual();
		newInd.mChromosome = c;
		newInd.mFitness = c.fitness();
		if (parent == null)
		{
			newInd.mBestFitness = newInd.mFitness;
		}
		else
		{
			if (mReverseScore)
			{
				newInd.mBestFitness = Math.min(newInd.mFitness, parent.mBestFitness);
				if (newInd.mFitness < parent.mFitness)
				{
					replace(parent, newInd);
				}
			}
			else
			{
				newInd.mBestFitness = Math.max(newInd.mFitness, parent.mBestFitness);
				if (newInd.mFitness >  parent.mFitness)
				{
					replace(parent, newInd);
				}
			}
		}
	}

	public static class Individual
	{
		Chromosome mChromosome;
		double mFitness;
		double mBestFitness;

		public Individual deepCopy()
		{
			Individual ind = new Individual();
			ind.mFitness = mFitness;
			ind.mBestFitness = mBestFitness;
			// Copies the chromosome so duplicates picked by selection can mutate independently.
			ind.mChromosome = mChromosome.deepCopy();
			return ind;
		}
		public double getCalculatedFitness()
		{
			return mFitness;
		}

		public Chromosome getChromosome()
		{
			return mChromosome;
		}
	}

	interface ProbabilityDistribution
	{
		public double inverseCDF(double y);
	}

	interface ExtractScore
	{
		public double score(Individual ind);
	}

	/**
	 * 
	 * 
	 * Genetic algorithm optimizer creator
	 * 
	 * @param asexual
	 *            Run as individual, no Mating.
	 * @param reverseScore
	 *            Minimize fitness score
	 */
	public AGeneticOptimizer(boolean asexual, boolean reverseScore, boolean runParallel)
	{
		mRunParallel = runParallel;

		mAsexual = asexual;
		mReverseScore = reverseScore;
		mSwitchTimer = false;
	}
	public AGeneticOptimizer(boolean asexual, boolean reverseScore)
	{
		this( asexual,  reverseScore, true);
	}

	public void setStop(boolean stop)
	{
		mStopNow = stop;
	}

	/**
	 * Population of Individuals
	 * 
	 * @see Chromosome
	 */
	LinkedList<Individual> mPopulation = new LinkedList<Individual>();

	/**
	 * 
	 * Set Max Population
	 * 
	 * @param maxPopulation
	 *            Max population allowed
	 */
	public  void setMaxPopulation(int maxPopulation)
	{
		mMaxPopulation = maxPopulation;
	}

	public int getMaxPopulation()
	{
		return mMaxPopulation;
	}
	
	/**
	 * 
	 * Interface to set hermaphroditic individual
	 * 
	 * @param asexual
	 *            Individual can fornicate with self. Asexual.
	 */
	public void setASexual(boolean asexual)
	{
		mAsexual = asexual;
	}

	public double getReproductionRate()
	{
		// Generations per second, e.g. 500 generations in 2000 ms gives 250.
		double totalLifeTime = mEvolveEndTime - mStartTime;
		if (totalLifeTime > 0)
		{
			return (((double) mCurGeneration / (double) totalLifeTime) * 1000.);
		}
		else
		{
			return 0.0;
		}
	}

	public boolean getIsStoped()
	{
		return mStopNow;
	}

	/**
	 * Solution is good enough
	 * 
	 * @param p
	 */
	public void perfect(double p)
	{
		mPerfect = p;
	}

	public void stopEvolution()
	{
		mStopNow = true;
	}

	/**
	 * @param seconds
	 */
	public void evolveForTime(long seconds)
	{
		evolveForTime(seconds, false);
	}
	/**
	 * 
	 * Run the evolution to find the super mutant
	 * 
	 * @param seconds
	 *            Number of seconds to run
	 */
	public void evolveForTime(long seconds, boolean genTrainingData)
	{

		// With no time, no generation runs; the population must already hold at least one
		// individual.
		if (seconds == 0) // if we don't have time... well skip it... geesh
		{
			Chromosome c = mPopulation.get(0).mChromosome;
			c.fitness();
			ALog.logInfo("%s", mPopulation.get(0).mFitness);
			return;
		}

		mToRunSeconds = seconds;

		Double bestScore = null;

		pulseTimer = new Timer();

		try
		{
			mStartTime = System.currentTimeMillis();
			boolean stoppingCondition = false;

			// First progress pulse after 250 ms, then every 1000 ms.
			pulseTimer.schedule(new GeneticOptimizationPulseTask(this), 250);

			double lastScore = 0.0;
			long generationsAtSameScore = 0;

			ALog.logInfo("Using " + Runtime.getRuntime().availableProcessors() + " Processors");

			while (stoppingCondition == false)
			{
				evolve();

				mEvolveEndTime = System.currentTimeMillis();

				mCurGeneration++;

				// Truncated to whole seconds, e.g. 2999 ms gives 2.
				mCurSeconds = (mEvolveEndTime - mStartTime) / (long) (1000);

				// Crosses once more than 80% of the budget has passed, e.g. at 81 s of a 100 s
				// run.
				if (mCurSeconds > (mToRunSeconds * .80))
				{
					setSwitchTimer(true);
				}
				// Checked only after a full generation, so a slow generation can run past the
				// budget.
				if (mCurSeconds >= seconds)
				{
					stoppingCondition = true;
					mStatus = "Time Limit";

				}
				double score = mPopulation.get(0).mFitness;
				bestScores.add((Double) score);

				if (bestScore == null || score < bestScore.doubleValue())
				{
					bestScore = score;
				}

				// When minimizing, a score of zero or below ends the run.
				if (score  <= 0.0 && mReverseScore)
				{
					stoppingCondition = true;
				}
				if (mStopNow)
				{
					mStatus = "Stopped by " + System.getProperty("user.name");
					stoppingCondition = true;
				}
				if (score == lastScore)
				{
					generationsAtSameScore++;
				}
				else
				{
					lastScore = score;
					generationsAtSameScore = 0;
				}
				if (!stoppingCondition)
				{
					// Remaining time as minutes and seconds, e.g. 125 s left gives "2: 5 Remain".
					int min = (int) (seconds - mCurSeconds) / 60;
					int sec = (int) (seconds - mCurSeconds) - min * 60;
					mStatus = String.format("%d:%2d Remain", min, sec);
				}

				// Also reports on the final generation, so the last status reaches listeners
				// before the finish update.
				if (timerHasGoneOff || stoppingCondition)
				{
					timerHasGoneOff = false;
					pulseTask();
					pulseTimer.schedule(new GeneticOptimizationPulseTask(this), 1000);
				}

				// Training data needs every individual to close its epoch; otherwise only the best
				// does.
				if (genTrainingData)
				{
					mPopulation.forEach(individual -> individual.mChromosome.endOfEpoch());
				}
				else
				{
					mPopulation.get(0).mChromosome.endOfEpoch();
				}
			}
		}
		finally
		{
			// Cancels the timer thread even if evolve throws.
			pulseTimer.cancel();
		}
		mStatus = mStatus + " gps:" + getReproductionRate();
		ALog.logInfo(mStatus);
		ALog.logInfo("gen number: %dl", mCurGeneration);
		ALog.logInfo("best score: %s", bestScore);
		ALog.logInfo("population: %d", mMaxPopulation);

		// Can exceed 100 when the last generation overran, e.g. 61 s of 60 reports 101.
		updateProgress(true, ((double) mCurSeconds / (double) (seconds)), mStatus);

	}

	public void pulseTask()
	{
		if (mPopulation.get(0) != null)
		{
			updateProgress(false, ((double) mCurSeconds / (double) mToRunSeconds), mStatus);
		}
	}

	protected void scoreMe(Individual ind)
	{
		Chromosome c = ind.mChromosome;
		double fitness = c.fitness();
		ind.mFitness= fitness;
		
	}

	public void setSwitchTimer(boolean value)
	{
		mSwitchTimer = value;
	}
	public boolean getSwitchTimer()
	{
		return mSwitchTimer;
	}

	/**
	 * step simulation
	 */
	protected void evolve()
	{

		// create new population
		LinkedList<Individual> offspring = new LinkedList<>();

		// This only mutates, perhaps a mato method should be added.
		for (Iterator<Individual> it = mPopulation.iterator(); it.hasNext();)
		{
			Individual ind = it.next();
			Chromosome c = ind.mChromosome;

			// Every member yields one mutant, so the pool doubles before selection, e.g. 64
			// becomes 128.
			Chromosome m = c.mutate();

			Individual newInd = new Individual();
			newInd.mChromosome = m;
			offspring.add(newInd);
		}
		if (mRunParallel)
		{
			// Each task writes only its own individual, but fitness() may run concurrently on
			// different chromosomes.
			offspring.stream().parallel().forEach(this::scoreMe);
		}
		else
		{
			offspring.stream().forEach(this::scoreMe);
		}

		mPopulation.addAll(offspring);

		LinkedList<Individual> selectedPopulation = selectIndividuals(mPopulation, ind -> score(ind), y -> inverseCDF(y));
		mPopulation.clear();
		mPopulation.addAll( selectedPopulation);
	}

	/**
	 * Maps a uniform y in [0,1) onto [0,1), favouring small values. Both branches give 0.5 at y =
	 * 2/3, so two thirds of draws land in the better half; y = 0.3 gives 0.225, y = 0.9 about
	 * 0.726.
	 */
	public double inverseCDF(double y)
	{
		if (y < 2. / 3.)
		{
			return (0.75 * y);
		}
		else
		{
			return 0.5 * (2. - Math.sqrt((3. * (1. - y))));
		}
	}


	public double score(final Individual ind)
	{
		return ind.mFitness;
	}

	/**
	 * This is the genetic algorithm interface to select members of the
	 * population.
	 * 
	 * @param population
	 * @param extractScoreInterface
	 * @param distribution
	 * @return
	 */
	public LinkedList<Individual> selectIndividuals(LinkedList<Individual> population,
			final ExtractScore extractScoreInterface, final ProbabilityDistribution distribution)
	{
		LinkedList<Individual> nextGeneration = new LinkedList<>();
		// first sort population by score
		population.sort(new Comparator<Individual>()
		{
			@Override
			public int compare(Individual ind1, Individual ind2)
			{
				// note for speed and code simplicity, this is unrolled
				// also, since getting the score could be super expensive, get
				// the score once per call. (n*log(n)) total calls
				int d = Double.valueOf(extractScoreInterface.score(ind1))
						.compareTo(Double.valueOf(extractScoreInterface.score(ind2)));
				if (mReverseScore == false)
				{
					d *= -1; // sorted in descending order unless reverse score
								// is true
				}
				return d;
			}
		});
		int[] list = new int[mMaxPopulation];
		// for the purpose of this optimization keep the best individual.
		nextGeneration.add(population.getFirst().deepCopy());
		// Returns max(1, mMaxPopulation) members, and the same individual may be picked more than
		// once.
		for (int i = 1; i < mMaxPopulation; i++)
		{
			// get the individual based on the distribution
			int index = (int) (Math.floor(population.size() * distribution.inverseCDF(Math.random())));
			Individual selectedInd = population.get(index).deepCopy();

			nextGeneration.add(selectedInd);

			// used for debugging
			list[i] = index;
		}
		Arrays.sort(list);
		return nextGeneration;
	}

	public void printPopulation()
	{
		ALog.logInfo("Generation " + mCurGeneration);
		for (final Individual ind : mPopulation)
		{
			ALog.logInfo("" + ind.mFitness);
		}
	}

	public LinkedList<Double> getBestScores()
	{
		return bestScores;
	}

	public LinkedList<Individual> getChromosomes()
	{
		return mPopulation;
	}

	public Chromosome getBestIndividual()
	{
		return mPopulation.get(0).mChromosome;
	}

	public Chromosome getWorstIndividual()
	{
		return mPopulation.getLast().mChromosome;
	}

	public double getBestScore()
	{
		return mPopulation.get(0).mFitness;
	}

	public long getGenerations()
	{
		return mCurGeneration;
	}

	/**
	 * Report the chromosome of the ith individual.
	 * 
	 * @return chromosome at index i.
	 */
	public Chromosome getIndividual(int i)
	{
		return mPopulation.get(i).mChromosome;
	}

	/**
	 * Same order as selection: best first, equal fitness compares as 0.
	 */
	protected class FitnessSorter implements Comparator<Individual>
	{
		/**
		 * 
		 * @return int which is used by a sort to order the members
		 */
		@Override
		public int compare(Individual i0, Individual i1)
		{
			int c = 0;

			// This might have some floating point precision issues.

			double d = i0.mFitness - i1.mFitness;

			if (d < 0)
			{
				c = 1;
			}
			else if (d > 0)
			{
				c = -1;
			}
			else
			{
				c = 0;
			}

			if (mReverseScore)
			{
				c *= -1;
			}
			return c;
		}
	}

	// //////////////////////////////////////
	// /////////////// progress
	// //////////////////////////////////////
	public interface GeneticOptimizerStatusListener
	{
		public void stats(int percent, boolean done, String data);
	}

	/**
	 * Static, so listeners receive progress from every optimizer instance.
	 */
	protected static LinkedList<GeneticOptimizerStatusListener> sLoadListener = new LinkedList<>();

	public static void removeLoadListers()
	{
		sLoadListener.clear();
	}

	public static boolean addLoadListener(GeneticOptimizerStatusListener l)
	{
		return sLoadListener.add(l);
	}

	public static boolean removeLoadListener(GeneticOptimizerStatusListener l)
	{
		return sLoadListener.remove(l);
	}

	protected static void firePercentUpdate(int percent, boolean done, String data)
	{
		for (GeneticOptimizerStatusListener l : sLoadListener)
		{
			l.stats(percent, done, data);
		}
	}

	public static void updateProgress(boolean done, double percent, String data)
	{
		// Fraction to whole percent, truncating, e.g. 0.999 gives 99.
		int iPercent = (int) (percent * 100.0);
		firePercentUpdate(iPercent, done, data);
	}
}
