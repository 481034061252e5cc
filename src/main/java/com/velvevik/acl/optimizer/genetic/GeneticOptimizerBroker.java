/*
 * Static relay that fans optimizer events out to every graph and finishing function registered
 * under an owner key; GeneticOptimization uses the current database name as that key. Each graph
 * method loops over getCollection(owner) and forwards the call unchanged.
 */
package com.velvevik.acl.optimizer.genetic;

import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ui.AMultiLineDynamicGraph;

import java.awt.Color;

public class GeneticOptimizerBroker 
{
	protected static AHashCollection<String, AMultiLineDynamicGraph> nameToGraph =
		new AHashCollection<String, AMultiLineDynamicGraph>();
	
	protected static AHashCollection<String, GeneticFinishingFunction> nameToFinisher =
		new AHashCollection<String, GeneticFinishingFunction>();
	
	public static void addMultiLineGraph(String name, AMultiLineDynamicGraph gog)
	{
		nameToGraph.add(name, gog);
	}
	
	public static void removeMultiLineGraph(String name)
	{
		nameToGraph.remove(name);
	}
	
	public static void addFinishingFunction(String owner, GeneticFinishingFunction gf)
	{
		nameToFinisher.add(owner, gf);
	}
	
	/**
	 * Runs each finisher for this owner, then calls clear on the whole finisher collection, not
	 * only this owner's entries.
	 */
	public static void optimizationFinished(String owner)
	{
		for (GeneticFinishingFunction gff : nameToFinisher.getCollection(owner))
		{
			gff.onGeneticOptimizationFinished();
		}
		nameToFinisher.clear();
	}
	
	public static void setMaxTime(String owner, long seconds)
	{
		for (AMultiLineDynamicGraph gog : nameToGraph.getCollection(owner))
		{
			gog.setMaxTime(seconds);
		}
	}
	
	public static void addConstraintDescriptor(String owner, String constraint, Color color, boolean drawLine, int order)
	{
		for (AMultiLineDynamicGraph gog : nameToGraph.getCollection(owner))
		{
			gog.addConstraintDef(constraint, color, drawLine, order);
		}
	}
	
	/**
	 * The graph method takes its arguments in a different order: time first, then the constraint
	 * name, then the value.
	 */
	public static void setConstraintValue(String owner, String constraint, long time, double value)
	{
		for (AMultiLineDynamicGraph gog : nameToGraph.getCollection(owner))
		{
			gog.setConstraintValue(time, constraint, value);
		}
	}
	
	public static void updateGraph(String owner, String status)
	{
		for (AMultiLineDynamicGraph gog : nameToGraph.getCollection(owner))
		{
			gog.updateGraph(status);
		}
	}
	
	public static void clear(String owner)
	{
		for (AMultiLineDynamicGraph gog : nameToGraph.getCollection(owner))
		{
			gog.clear();
		}
	}
}
