package com.velvevik.acl;

/**
 * Measures wall clock time in milliseconds. A new stopwatch is already running; start()
 * restarts it and stop() freezes the elapsed time.
 */
public class Stopwatch {
	protected long mStart;
	protected long mStop = -1;

	public Stopwatch() {
		start();
	}

	public static Stopwatch startTiming() {
		return new Stopwatch();
	}

	public void start() {
		mStart = System.currentTimeMillis();
		mStop = -1;
	}

	public void stop() {
		mStop = System.currentTimeMillis();
	}

	/**
	 * Milliseconds from start to stop, or to now while running.
	 */
	public long elapsed() {
		return (mStop < 0 ? System.currentTimeMillis() : mStop) - mStart;
	}

	public String elapsedStr() {
		return formatTime(elapsed());
	}

	public void logElapsed() {
		ALog.logInfo("Elapsed time %s.", elapsedStr());
	}

	/**
	 * Milliseconds as text, e.g. 950 gives "0.950s", 75500 gives "1m 15.500s" and 3723000 gives
	 * "1h 2m 3.000s".
	 */
	public static String formatTime(long ms) {
		long h = ms / 3600000L;
		long m = (ms / 60000L) % 60L;
		double s = (ms % 60000L) / 1000.0;
		if (h > 0) {
			return String.format("%dh %dm %.3fs", h, m, s);
		}
		if (m > 0) {
			return String.format("%dm %.3fs", m, s);
		}
		return String.format("%.3fs", s);
	}
}
