/*
 * Runs a genetic optimizer's timed evolution on its own thread, passing the stored seconds to
 * evolveForTime, and forwards stop requests to that optimizer.
 */
package com.velvevik.acl.optimizer.genetic;

public class AGeneticOptimizationControllerThread extends Thread
{
	protected AGeneticOptimizer mGo;
	long mS;

	public AGeneticOptimizer getGO()
	{
		return mGo;
	}

	public AGeneticOptimizationControllerThread(AGeneticOptimizer go, long seconds, String name)
	{
		mGo = go;
		mS = seconds;
	}

	public void stopEvolution()
	{
		if (mGo != null)
		{
			mGo.stopEvolution();
		}
	}

	@Override
	public void run()
	{
		mGo.evolveForTime(mS);

	}
}
