package com.velvevik.acl.jni;

import com.velvevik.acl.ALog;

/**
 * Base of a class whose native methods live in a shared library: constructing it loads the
 * library named by getNativeLibName() from java.library.path (e.g. "JniNativeExample" is
 * libJniNativeExample.so on Linux).
 */
public abstract class ANativeLibrary {
	protected boolean mLoaded = false;

	public ANativeLibrary() {
		load();
	}

	/** The library name without platform prefix and suffix. */
	public abstract String getNativeLibName();

	public boolean isLoaded() {
		return mLoaded;
	}

	protected void load() {
		try {
			System.loadLibrary(getNativeLibName());
			mLoaded = true;
		} catch (UnsatisfiedLinkError | SecurityException e) {
			ALog.logError(e, "Cannot load native library '%s' (java.library.path is '%s').", getNativeLibName(),
					System.getProperty("java.library.path"));
		}
	}

	/**
	 * Marks the library as no longer used by this object; the runtime frees it once the class
	 * loader that loaded it is collected.
	 */
	public void unload() {
		if (mLoaded) {
			ALog.logDebug("Native library '%s' released.", getNativeLibName());
		}
		mLoaded = false;
	}
}
