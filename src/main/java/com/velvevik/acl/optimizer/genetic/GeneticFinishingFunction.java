/*
 * A no-argument callback that signals a genetic optimization has finished.
 */
package com.velvevik.acl.optimizer.genetic;

public interface GeneticFinishingFunction
{
	void onGeneticOptimizationFinished();
}
