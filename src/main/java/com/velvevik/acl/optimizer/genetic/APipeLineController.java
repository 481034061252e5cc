/*
 * Runs a subclass operation on values handed to long-lived worker threads, one value at a time per
 * pipeline. A caller must call start first, then pair each load on a pipeline with a getValue on
 * that same pipeline. Two semaphores per pipeline pass each value to the worker and hand the
 * result back.
 */
package com.velvevik.acl.optimizer.genetic;

import com.velvevik.acl.ALog;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public abstract class APipeLineController<O>
{
	public enum ExecutionMode
	{
		Sequential, Parallel
	}

	public abstract O operation(O o);

	public APipeLineController(int maxAtATime)
	{
		mMaxParallelThreadsAtATime = maxAtATime;
	}

	public class APipeLine extends Thread
	{
		O o;
		O oPrime;
		int id;

		Semaphore dataReadyForCalculation = new Semaphore(1);
		Semaphore dataCalculated = new Semaphore(1);

		public APipeLine(int id) throws InterruptedException
		{
			this.id = id;
			// Both semaphores start with one permit and are drained here. This makes calculate
			// wait for the first load, and getValue wait for the first result.
			dataCalculated.acquire();
			dataReadyForCalculation.acquire();
		}
		public void load(O o) throws InterruptedException
		{
			ALog.logInfo("loading ");
			this.o = o;
			dataReadyForCalculation.release();
		}
		/**
		 * Blocks until calculate has released the result of the latest load.
		 */
		public O getValue() throws InterruptedException
		{
			ALog.logInfo("getting value");
			dataCalculated.acquire();
			ALog.logInfo("returning value");
			return oPrime;
		}

		public void calculate() throws InterruptedException
		{
			ALog.logInfo("calling calculate");
			dataReadyForCalculation.acquire();
			ALog.logInfo("calculating");
			oPrime = operation(o);
			ALog.logInfo("calculated");
			dataCalculated.release();
		}

		@Override
		public void run()
		{
			// The worker loops forever: it waits for a load, computes, and signals the result. An
			// interruption is only logged, and the loop goes on.
			while (true)
			{
				try
				{
					{
						calculate();
						
					}
				}
				catch (InterruptedException e)
				{
					ALog.logError(e);
				}
			}
		}
	}

	protected int mMaxParallelThreadsAtATime = 0;
	protected int mMaxThreads = 0;
	protected int mIthLoad = 0;

	protected ArrayList<APipeLine> mPipeLines = new ArrayList<>();

	/*
	 * Start pipelines
	 */
	public void start(int maxParallelThreadsAtATime, int maxThreads)
	{
		mMaxParallelThreadsAtATime = maxParallelThreadsAtATime;
		mMaxThreads = maxThreads;

		// Builds and starts maxThreads pipelines, numbered 0 to maxThreads minus 1; load and
		// getValue take that index.
		for (int i = 0; i < mMaxThreads; i++)
		{
			try
			{
				APipeLine c = new APipeLine(i);
				mPipeLines.add(c);
				c.start(); // new thread
			}
			catch (InterruptedException e)
			{
				ALog.logError(e);
			}
		}
		mIthLoad = 0;
	}

	public void load(int ith, O o)
	{
		try
		{
			mPipeLines.get(ith).load(o);
		}
		catch (InterruptedException e)
		{
			ALog.logError(e);
		}
	}

	public O getValue(int ith)
	{
		try
		{
			return mPipeLines.get(ith).getValue();
		}
		catch (InterruptedException e)
		{
			ALog.logError(e);
		}
		// Reached only when the wait was interrupted, so callers see null instead of a result.
		return null;
	}

	public static void testMe()
	{
		class Add10 extends APipeLineController<Integer>
		{

			public Add10(int maxAtTime)
			{
				super(maxAtTime);
			}

			@Override
			public Integer operation(Integer o)
			{
				Integer i = o.intValue();
				try
				{
					ALog.logInfo("beginning long calculation");
					Thread.sleep(5000);
					ALog.logInfo("done with long calculation");
				}
				catch (InterruptedException e)
				{
					ALog.logError(e);
				}
				return i.intValue() + 10;
			}
		}
		Add10 add10 = new Add10(2);
		add10.start(2, 4);
		// Uses only pipeline 0, and each round waits about five seconds, printing for example "3
		// 13".
		for (int i = 0; i < 100; i++)
		{
			add10.load(0, i);
			int iplus10 = add10.getValue(0);
			ALog.logInfo(i + " " + iplus10);
		}
	}
}
