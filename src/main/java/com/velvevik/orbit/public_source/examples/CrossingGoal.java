/*
 * Scores a connection chromosome for the genetic optimizer by counting how many pairs of its
 * connections cross. install adds one instance to the WeightedGoalRegistry, and init and finish do
 * nothing.
 */
package com.velvevik.orbit.public_source.examples;

import com.velvevik.orbit.automation.WeightedGoalFunction;
import com.velvevik.orbit.automation.WeightedGoalRegistry;
import com.velvevik.orbit.automation.connOpt.AGeneticConnectionOptimizer;

import java.awt.Color;

/**
 * Goal which counts the total number of cross
 * 
 */
public class CrossingGoal extends WeightedGoalFunction {
	public CrossingGoal() {
	}

	public void init(AGeneticConnectionOptimizer.ConnectedChromosome c) {
	}

	public String name() {
		return "Crossing";
	}

	public String toolTip() {
		return "Minimizes crosses";
	}

	public Color color() {
		return Color.magenta;
	}

	public double fitness(AGeneticConnectionOptimizer.ConnectedChromosome c) {
		double fitness = 0;
		int size = c.size();
		// Each unordered pair with i < j is tested once, so n connections take n(n-1)/2 checks.
		// For example, four connections that all cross each other score 6. Any pair where either
		// connection has a null end is not counted.
		for (int i = 0; i < size; i++) {
			for (int j = i+1; j < size; j++) {
				AGeneticConnectionOptimizer.Connected cI = c.get(i);
				AGeneticConnectionOptimizer.Connected cJ = c.get(j);
				if (cI.first != null && cI.second != null &&
				    cJ.first != null && cJ.second != null) {
					if (cI.cross(cJ))
						fitness += 1;
				}
			}
		}
		return fitness;
	}

	public static void install() {
		WeightedGoalRegistry.addToRegistry(new CrossingGoal());
	}

	public void finish(AGeneticConnectionOptimizer.ConnectedChromosome c) {
	}
}
