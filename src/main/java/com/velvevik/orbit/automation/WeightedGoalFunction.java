/*
 * Base for a named, colored goal whose fitness method scores a ConnectedChromosome; each goal
 * carries a weight and a slider, and setFitness keeps the smallest and largest score it has been
 * given.
 */
package com.velvevik.orbit.automation;

import com.velvevik.orbit.automation.connOpt.AGeneticConnectionOptimizer.ConnectedChromosome;

import java.awt.Color;

import javax.swing.JSlider;

public abstract class WeightedGoalFunction {
	protected double      weight;
	protected JSlider     slider;
	protected Double      minVal = null;
	protected Double      maxVal = null;

	public JSlider getSlider() {
		return slider;
	}

	public void setSlider(JSlider slider) {
		this.slider = slider;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
	/**
	 * The first call sets both bounds to f and later calls only widen them, so scores 5, 2, 9
	 * leave minVal 2 and maxVal 9.
	 */
	public void setFitness(double f) {
		if (minVal == null) {
			minVal = f;
			maxVal = f;
		} else {
			minVal = Math.min(minVal, f);
			maxVal = Math.max(maxVal, f);
		}
	}

	public abstract String name();
	public abstract String toolTip();
	public abstract Color color();
	public abstract void init(ConnectedChromosome chromosome);
	public abstract void finish(ConnectedChromosome chromosome);
	public abstract double fitness(ConnectedChromosome chromosome);
}
