package com.velvevik.acl;

public class AThread {

	/**
	 * Logs a debug message tagged with the name of the calling thread.
	 */
	public static void print(String msg) {
		ALog.logDebug("[%s] %s", Thread.currentThread().getName(), msg);
	}
}
