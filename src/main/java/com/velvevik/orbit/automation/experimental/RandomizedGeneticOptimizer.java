package com.velvevik.orbit.automation.experimental;

import java.util.Comparator;
import java.util.LinkedList;

/**
 * This class defines a custom list of individuals.  
 * Each individual is a RandomizedIndividual, which has a fitness that is 
 * computed from its chromosome.
 *
 */
public class RandomizedGeneticOptimizer {
	/**
	 * Custom list of individuals 
	 */
	static class GeneticOptimizer extends LinkedList<RandomizedIndividual> {

		protected int maxPopulation; // the given maximum population/size of each generation
		protected int numberOfGenerations; // the given total number of generations
		protected int currentGeneration = 0; // updated via the increaseGeneration() method

		protected long boardHeight;  // the given maximum height from the chromosome class
		protected long boardWidth; // the given maximum width from the chromosome class

		protected long gridVerticalSize; // height of one grid division
		protected long gridHorizontalSize; // width of one grid division

		protected int divisionBy; // number of grid divisions

		/**
		 * Constructor setting defaults
		 * @param maxPop
		 * @param nbOfGenerations
		 * @param generationNb
		 * @param parentHeight
		 * @param parentWidth
		 * @param divBy
		 */
		public GeneticOptimizer(int maxPop, int nbOfGenerations, int generationNb, long parentHeight, long parentWidth, int divBy) {

			maxPopulation = maxPop;
			numberOfGenerations = nbOfGenerations;
			currentGeneration = generationNb;

			boardHeight = parentHeight;
			boardWidth = parentWidth;

			divisionBy = divBy;

			// Integer division, so sizes round down: a height of 1000 with divisionBy 3 gives 333
			// per division. A divisionBy of zero makes this throw ArithmeticException.
			gridVerticalSize = parentHeight/divisionBy;
			gridHorizontalSize = parentWidth/divisionBy;
		}

		/**
		 * Creates the first generation/initial population from copies of the given
		 * chromosome with randomized placement
		 * @param chrom
		 */
		public void generateInitialRandomPopulation(PlacementChromosomes.RandomizedComponentListChromosome chrom) {
			RandomizedIndividual starter = new RandomizedIndividual(chrom);

			// Exactly maxPopulation members are added. Each one is randomized from its own
			// starter.deepCopy(), never from starter itself.
			for (int n = 0; n < maxPopulation; n++) {
				RandomizedIndividual individual = starter.deepCopy();

				PlacementChromosomes.RandomizedComponentListChromosome chromosome = individual.getChromosome();

				chromosome.randomizePlacement();

				individual.setChromosome(chromosome);
				add(individual);
			}
		}

		/**
		 * Fitness function helper
		 * @param ind
		 */
		public void scoreMe(RandomizedIndividual ind) {
			// This runs concurrently from calculateFitness, so it must touch only ind. Adding to
			// or removing from this list here would break the parallel stream.
			double fitness = ind.getChromosome().fitness();
			ind.setFitness(fitness);
		}

		/**
		 * Computes each fitness value for each individual in parallel (i.e. use all 
		 * available CPUs) and stores as instance variable in each individual
		 */
		public void calculateFitness() {
			// Evaluate all individuals in parallel and store fitness value in
			// each individual
			this.stream().parallel().forEach(this::scoreMe);
		}

		/**
		 * Sorts the list such that the first element will have the smallest
		 * fitness value
		 */
		public void sortGeneration() {
			// sort the generation by fitness from the least to the greatest (in place)
			this.sort(new Comparator<RandomizedIndividual>() {

				@Override
				public int compare(RandomizedIndividual ind1, RandomizedIndividual ind2) {
					// Lowest fitness comes first, and selectProbabilistically keeps the front, so
					// a smaller fitness counts as better. NaN sorts after every number under this
					// ordering.
					return Double.valueOf(ind1.getFitness()).compareTo(ind2.getFitness()); // same thing as Double.compare
				}

			});
		}

		/**
		 * Mates randomly selected parents to form children and adds one child
		 * per current member to the generation
		 */
		public void mateRandom() {
			// The size is taken once, so n members become exactly 2n. Children added earlier in
			// the loop can still be picked as parents, because getRandomIndividual reads the
			// growing size.
			int mateSize = this.size();
			for (int i = 0; i < mateSize; i++) {
				RandomizedIndividual ind1 = this.getRandomIndividual();
				RandomizedIndividual ind2 = this.getRandomIndividual();

				RandomizedIndividual child = ind1.mate(ind2);

				this.add(child);
			}
		}

		/**
		 * Adds a mutated copy of each member via their chromosome's mutate() method
		 */
		public void mutateProbabilistically() {
			// Copies are collected separately because adding to this list inside its own for-each
			// loop would throw ConcurrentModificationException.
			LinkedList<RandomizedIndividual> mutatedList = new LinkedList<RandomizedIndividual>();

			// The proportion equals 10^(-generation/numberOfGenerations). It is 1 at generation 0
			// and 0.1 at the last one, and with 50 generations, generation 25 gives about 0.316.
			double coeff = -Math.log(0.1)/numberOfGenerations;
			double proportion = Math.exp(- coeff * currentGeneration);
			// This is a quarter of the chromosome length, rounded down (10 gives 2). An empty list
			// makes getFirst throw NoSuchElementException.
			int mutationSize = this.getFirst().getChromosome().length()/4;

			for (RandomizedIndividual ind : this) {
				RandomizedIndividual newInd = ind.deepCopy();
				newInd.getChromosome().mutate(proportion,mutationSize);

				mutatedList.add(newInd);
			}

			for (RandomizedIndividual ind : mutatedList) {
				this.add(ind);
			}
		}

		/**
		 * Generates the next generation: the fittest individuals are kept and the
		 * rest is filled with random picks from the remaining individuals.
		 * @return GeneticOptimizer a generation.
		 */
		public GeneticOptimizer selectProbabilistically() {
			double proportionKept = 0.7;
			// The new generation keeps the same generation number. The caller advances it with
			// increaseGeneration.
			GeneticOptimizer newGeneration = new GeneticOptimizer(maxPopulation, numberOfGenerations, currentGeneration,
					boardHeight, boardWidth, divisionBy);


			this.sortGeneration();
			// With maxPopulation 10, the 7 fittest are kept. The remaining 3 are drawn uniformly
			// from sorted indices 7 to size-1, which needs size > lastKept.
			int lastKept = (int) Math.floor(proportionKept*maxPopulation);
			for (int i = 0; i < lastKept; i++) {
				newGeneration.add(this.get(i).deepCopy());
			}

			for (int i = lastKept; i < maxPopulation; i++) {
				int index = (int) Math.floor(Math.random() * (this.size() - lastKept) + lastKept);
				newGeneration.add(this.get(index).deepCopy());
			}

			// return generation
			return newGeneration;
		}

		/**
		 * Returns a random member of the generation
		 * @return
		 */
		public RandomizedIndividual getRandomIndividual() {
			// Math.random() is below 1, so the index lies in 0..size-1. An empty list makes get(0)
			// throw IndexOutOfBoundsException.
			int index = (int) Math.floor(Math.random()*this.size());
			return this.get(index);
		}

		/**
		 * Useful increaser -- update generation number
		 */
		public void increaseGeneration() {
			currentGeneration++;
		}

		/**
		 * Useful getter -- returns the current generation number
		 * @return int generation number
		 */
		public int getGeneration() {
			return currentGeneration;
		}
	}
}
