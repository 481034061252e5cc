package com.velvevik.orbit.automation.wirebonder;

import com.velvevik.acl.Stopwatch;

import java.util.ArrayList;

public class BondingThreadController {
	public enum ExecutionMode {Sequential, Parallel};

	/**
	 * Bonding-Thread controller
	 * currently not outputting much data because I am not sure if I am going to all wire-bonders and have them combine their data
	 */
	public class BondingThread extends Thread {
		protected String mPersonality;
		
		public BondingThread(String personalityKeyString) {
			mPersonality = personalityKeyString;
		}
		
		@Override
		public void run() {
			WireBonder.bondRing(mPersonality);
		}
	}
	
	ArrayList<BondingThread> mThreads = new ArrayList<BondingThread>();
	ArrayList<String> mRingNames = new ArrayList<String>();
	ExecutionMode mExecutionMode;
	
	public BondingThreadController(ExecutionMode m) {
		mExecutionMode = m;
	}
	public void add(String pString) {
		// The mode is fixed at construction and decides which list this key goes into.
		if (mExecutionMode ==  ExecutionMode.Parallel) {
			mThreads.add(new BondingThread(pString));
		} else {
			mRingNames.add(pString);
		}
	}
	public void run() {
		Stopwatch sw = new Stopwatch();
		sw.start();
		if (mExecutionMode ==  ExecutionMode.Parallel) {
			// Threads are started and not joined, so the elapsed time logged covers only starting
			// them, not the bonding itself.
			for (BondingThread thread : mThreads){
				thread.start();
			}
		} else {
			// Sequential mode bonds each ring in order, on the calling thread.
			for (String mPersonality : mRingNames) {
				WireBonder.bondRing(mPersonality);
			}
		}
		sw.stop();
		sw.logElapsed();
	}
}
