/*
 * Runs a subclass-defined operation over every added item, either one by one on the calling thread
 * or through a fixed thread pool. Each item is wrapped in an AThread whose run simply calls
 * operation on it.
 */
package com.velvevik.acl.optimizer.genetic;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AParallelThreadController<O>
{
	public enum ExecutionMode
	{
		Sequential, Parallel
	}

	public class AThread extends Thread
	{
		protected O o;

		public AThread(O o)
		{
			this.o = o;
		}

		@Override
		public void run()
		{
			operation(o);
		}
	}

	protected ArrayList<AThread> mThreads = new ArrayList<>();
	protected ExecutionMode mExecutionMode = ExecutionMode.Sequential;
	protected int mMaxAtATime = 0;
	protected ExecutorService mExecutor;

	public AParallelThreadController(int maxAtATime)
	{
		mMaxAtATime = maxAtATime;
	}

	public void setExecutionMode(ExecutionMode m, int maxAtATime)
	{
		mExecutionMode = m;
		mMaxAtATime = maxAtATime;
	}

	public void add(O o)
	{
		mThreads.add(new AThread(o));
	}
	public void clear()
	{
		mThreads.clear();
	}

	public abstract void operation(O o);

	public void run()
	{
		if (mExecutionMode == ExecutionMode.Parallel)
		{
			// mMaxAtATime must be at least one, because a fixed pool of zero threads throws
			// IllegalArgumentException; a new pool is built on each call.
			mExecutor = Executors.newFixedThreadPool(mMaxAtATime);
			for (AThread thread : mThreads)
			{
				// The pool runs the AThread as a Runnable, so the Thread object itself is never
				// started.
				mExecutor.execute(thread);
			}
			try
			{
				mExecutor.shutdown();
				// Blocks until every queued item finishes or one hour passes, and returns either
				// way.
				mExecutor.awaitTermination(1, TimeUnit.HOURS);
			}
			catch (InterruptedException e)
			{
			}
		}
		else
		{
			for (AThread thread : mThreads)
			{
				operation(thread.o);
			}
		}
	}
}
