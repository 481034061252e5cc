/*
 * Runs one GeneticOptimization's timed evolution on its own thread and registers it in a static
 * name map, so stopEvolution(name) can set its stop flag and drop the entry; unknown names are
 * ignored and a reused name overwrites.
 */
package com.velvevik.acl.optimizer.genetic;

import java.util.HashMap;

public class GeneticOptimizationControllerThread extends Thread {

	GeneticOptimization mGo;
	long mS;
	
	static HashMap<String, GeneticOptimization> nameToGeneticOptimization = new HashMap<String, GeneticOptimization>();
	
	public GeneticOptimizationControllerThread(GeneticOptimization go, long seconds, String name) {
		super();
		
		mGo = go;
		mS = seconds;
		
		GeneticOptimizationControllerThread.nameToGeneticOptimization.put(name, go);
	}
	
	public static void stopEvolution(String name)
	{
		GeneticOptimization go = GeneticOptimizationControllerThread.nameToGeneticOptimization.get(name);
		if (go != null)
		{
			go.stopEvolution();
			GeneticOptimizationControllerThread.nameToGeneticOptimization.remove(name);
		}
	}

	public void run()
	{
		mGo.evolveForTime(mS);
	}
}
