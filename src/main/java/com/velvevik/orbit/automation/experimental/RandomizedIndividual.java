package com.velvevik.orbit.automation.experimental;

/**
 * This class defines an instance that has a chromosome and fitness instance variables that 
 * must be defined.
 *
 */
public class RandomizedIndividual {

	protected PlacementChromosomes.RandomizedComponentListChromosome chromosome; // the chromosome of this individual
	/**
	 * An unscored individual starts at Long.MAX_VALUE, so it sorts after any individual that has
	 * been scored lower.
	 */
	protected double fitness = Long.MAX_VALUE; // a representation of the fitness of the individual based on the model for fitness evaluation

	/**
	 * Constructor setting the chromosome
	 * @param chrom
	 */
	public RandomizedIndividual(PlacementChromosomes.RandomizedComponentListChromosome chrom) {
		setChromosome(chrom);
	}

	/**
	 * Getter for chromosome
	 * @return chromosome
	 */
	public PlacementChromosomes.RandomizedComponentListChromosome getChromosome() {
		return chromosome;
	}

	/**
	 * Setter for chromosome
	 * @param chrom
	 */
	public void setChromosome(PlacementChromosomes.RandomizedComponentListChromosome chrom) {
		chromosome = chrom;
	}

	/**
	 * Getter for fitness representation
	 * @return fitness
	 */
	public double getFitness() {
		return fitness;
	}

	/**
	 * Setter for fitness representation
	 * @param newFitness
	 */
	public void setFitness(double newFitness) {
		fitness = newFitness;
	}

	/**
	 * Generate child
	 * @param ind
	 * @return
	 */
	public RandomizedIndividual mate(RandomizedIndividual ind) {

		PlacementChromosomes.RandomizedComponentListChromosome chrom1 = this.getChromosome();
		PlacementChromosomes.RandomizedComponentListChromosome chrom2 = ind.getChromosome();

		// The child is a new individual, so it carries the default fitness until it is scored.
		return new RandomizedIndividual((PlacementChromosomes.RandomizedComponentListChromosome) chrom1.mate(chrom2));
	}

	/**
	 * Create a deep copy
	 * @return
	 */
	public RandomizedIndividual deepCopy() {
		// The copy is rebuilt from the chromosome alone and gets the default fitness, not this
		// one's score, so copies need rescoring before sortGeneration.
		return new RandomizedIndividual((PlacementChromosomes.RandomizedComponentListChromosome) chromosome.deepCopy());
	}
}
