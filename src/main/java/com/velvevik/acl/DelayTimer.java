package com.velvevik.acl;

/**
 * A one-shot timer on its own daemon thread: startTimer() arms it, and unless stopTimer() comes
 * first, the callback's timerFired() runs on the timer thread after the delay. quit() ends the
 * thread.
 */
public class DelayTimer implements Runnable {

	public interface Callback {
		void timerFired();
	}

	protected final Callback mCallback;
	protected final long mDelay;
	protected final Thread mThread;
	protected boolean mArmed = false;
	protected long mFireAt = 0L;
	protected boolean mQuit = false;

	/**
	 * @param delay milliseconds from startTimer to timerFired
	 */
	public DelayTimer(Callback callback, long delay, String name) {
		mCallback = callback;
		mDelay = delay;
		mThread = new Thread(this, name);
		mThread.setDaemon(true);
		mThread.start();
	}

	public synchronized void startTimer() {
		mArmed = true;
		mFireAt = System.currentTimeMillis() + mDelay;
		notifyAll();
	}

	public synchronized void stopTimer() {
		mArmed = false;
		notifyAll();
	}

	public synchronized void quit() {
		mQuit = true;
		mArmed = false;
		notifyAll();
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				try {
					while (!mQuit) {
						if (!mArmed) {
							wait();
							continue;
						}
						long wait = mFireAt - System.currentTimeMillis();
						if (wait <= 0) {
							break;
						}
						wait(wait);
					}
				} catch (InterruptedException e) {
					return;
				}
				if (mQuit) {
					return;
				}
				mArmed = false;
			}
			try {
				mCallback.timerFired();
			} catch (RuntimeException e) {
				ALog.logError(e, "Timer '%s' callback failed.", mThread.getName());
			}
		}
	}
}
