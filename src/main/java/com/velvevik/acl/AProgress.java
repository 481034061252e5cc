package com.velvevik.acl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress reporting: a {@link Provider} tells its {@link Listener}s how far (0..100 percent) a
 * task has come.
 */
public class AProgress {

	public interface Listener {
		void progressUpdate(Provider src, int percent, String message);
	}

	public interface Provider {
		void addProgressListener(Listener l);

		boolean removeProgressListener(Listener l);
	}

	/** Keeps listeners and sends them updates. */
	public static class ProviderImpl implements Provider {
		protected final List<Listener> mListeners = new CopyOnWriteArrayList<>();

		@Override
		public void addProgressListener(Listener l) {
			if (l != null && !mListeners.contains(l)) {
				mListeners.add(l);
			}
		}

		@Override
		public boolean removeProgressListener(Listener l) {
			return mListeners.remove(l);
		}

		public void fireProgressUpdate(Provider src, int percent, String msg) {
			for (Listener l : mListeners) {
				l.progressUpdate(src, percent, msg);
			}
		}
	}

	/**
	 * A provider that a task reports to directly, and which passes on the updates of providers
	 * it listens to; it remembers the last percentage.
	 */
	public static class Adapter extends ProviderImpl implements Listener {
		protected int mPercent = 0;

		@Override
		public void fireProgressUpdate(Provider src, int percent, String msg) {
			mPercent = percent;
			super.fireProgressUpdate(src, percent, msg);
		}

		@Override
		public void progressUpdate(Provider src, int percent, String message) {
			fireProgressUpdate(src, percent, message);
		}

		public int getPercent() {
			return mPercent;
		}
	}

	/**
	 * A provider whose progress is the mean of the given providers' last percentages (null
	 * entries are left out); each update of one of them is passed on with its message.
	 */
	public static Provider aggregateProgress(Provider[] providers) {
		final List<Provider> parts = new ArrayList<>();
		for (Provider p : providers) {
			if (p != null) {
				parts.add(p);
			}
		}
		final int[] percents = new int[parts.size()];
		final Adapter result = new Adapter();
		for (int i = 0; i < parts.size(); i++) {
			final int idx = i;
			parts.get(i).addProgressListener(new Listener() {
				@Override
				public void progressUpdate(Provider src, int percent, String message) {
					int total;
					synchronized (percents) {
						percents[idx] = percent;
						total = 0;
						for (int p : percents) {
							total += p;
						}
					}
					result.fireProgressUpdate(result, total / percents.length, message);
				}
			});
		}
		return result;
	}
}
