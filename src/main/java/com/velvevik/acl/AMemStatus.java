package com.velvevik.acl;

/**
 * Memory figures of the Java runtime.
 */
public class AMemStatus {
	protected static final double MB = 1024.0 * 1024.0;

	/**
	 * A sample of the runtime's memory taken on construction.
	 */
	public static class Stats {
		protected final long mUsed;
		protected final long mAlloc;
		protected final long mMax;

		public Stats() {
			Runtime rt = Runtime.getRuntime();
			mAlloc = rt.totalMemory();
			mUsed = mAlloc - rt.freeMemory();
			mMax = rt.maxMemory();
		}

		/** Bytes in use. */
		public long getUsedMemory() {
			return mUsed;
		}

		/** Bytes the heap has allocated. */
		public long getAllocMemory() {
			return mAlloc;
		}

		/** Bytes the heap may grow to. */
		public long getMaxMemory() {
			return mMax;
		}
	}

	public static String formatMem(long bytes) {
		if (bytes >= 1024L * 1024L * 1024L) {
			return String.format("%.1fG", bytes / (MB * 1024.0));
		}
		return String.format("%.0fM", bytes / MB);
	}

	/** Text such as "120M of 256M". */
	public static String getMemInfo(long used, long alloc) {
		return String.format("%s of %s", formatMem(used), formatMem(alloc));
	}

	public static String getMemInfo(Runtime rt) {
		long alloc = rt.totalMemory();
		long used = alloc - rt.freeMemory();
		return String.format("Used: %s<br/>Allocated: %s<br/>Maximum: %s", formatMem(used), formatMem(alloc),
				formatMem(rt.maxMemory()));
	}

	public static String getMaxMem() {
		return formatMem(Runtime.getRuntime().maxMemory());
	}

	/**
	 * Runs the garbage collector until the used memory stops shrinking (at most 20 times).
	 *
	 * @return the number of collections run
	 */
	public static int gcMax() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		int n = 0;
		while (n < 20) {
			System.gc();
			n++;
			long now = rt.totalMemory() - rt.freeMemory();
			if (now >= used) {
				break;
			}
			used = now;
		}
		return n;
	}

	public static void logStatus() {
		Stats s = new Stats();
		ALog.logInfo("Memory used %s, allocated %s, maximum %s.", formatMem(s.getUsedMemory()),
				formatMem(s.getAllocMemory()), formatMem(s.getMaxMemory()));
	}
}
