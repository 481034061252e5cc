package com.velvevik.acl.optimizer.genetic;

/**
 * 
 * A callback to update the percent complete
 *
 */
public interface AGeneticOptimizationUpdateFunction {

	/**
	 * @param finished Has the optimization completed
	 * @param percent % complete
	 * @param data   Status String 
	 */
	public void update(final boolean finished, double percent, String data);

}
