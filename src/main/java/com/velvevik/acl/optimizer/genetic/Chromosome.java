/*
 * Defines what a candidate solution offers: mutation, mating, deep copying, fitness, length,
 * condition updates and an end-of-epoch hook.
 */
package com.velvevik.acl.optimizer.genetic;

public interface Chromosome
{

	public Chromosome mutate();

	public Chromosome mate(Chromosome chromosome);

	public Chromosome deepCopy();

	public double fitness();
	
	public int length();

	public void updateCondition(final String key, final long value);

	public void endOfEpoch();
};
