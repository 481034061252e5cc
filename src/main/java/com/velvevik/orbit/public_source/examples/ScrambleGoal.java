package com.velvevik.orbit.public_source.examples;

import com.velvevik.orbit.automation.WeightedGoalFunction;
import com.velvevik.orbit.automation.WeightedGoalRegistry;
import com.velvevik.orbit.automation.connOpt.AGeneticConnectionOptimizer;

import java.awt.Color;

/**
 * Goal which is designed to scramble the order in which pins are connected
 * 
 * Really, the width of all lines doesn't matter because the order within the
 * appearent loop around a device doesn't actually change. However masking the
 * length reduces the number of crossings.
 * 
 */
public class ScrambleGoal extends WeightedGoalFunction {
	public ScrambleGoal() {
	}

	public void init(AGeneticConnectionOptimizer.ConnectedChromosome c) {
	}

	public String name() {
		return "Scramble";
	}

	public String toolTip() {
		return "Minimizes routability";
	}

	public Color color() {
		return Color.orange;
	}

	public double fitness(AGeneticConnectionOptimizer.ConnectedChromosome c) {
		double fitness = 0;
		for (AGeneticConnectionOptimizer.Connected cI : c) {
			// Entries that are not connected add nothing.
			if (cI.connected()) {
				fitness += cI.length();
			}
		}
		// The sum of connected lengths is negated, so lengths 3 and 5 give -8. Longer total wiring
		// gives a lower value.
		return -fitness;
	}

	public static void install() {
		WeightedGoalRegistry.addToRegistry(new ScrambleGoal());
	}

	public void finish(AGeneticConnectionOptimizer.ConnectedChromosome c) {
	}
}
