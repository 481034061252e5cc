package com.pribefen.orbit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.velvevik.acl.ALog;

/**
 * Locks on the open design files, shared between running instances. Each open design holds an
 * operating-system lock on a lock file beside it (".&lt;name&gt;.lock"), which names the holder.
 * Another instance that opens the same design cannot take the lock and is told who holds it.
 */
public class OrbitSession {

	protected static final OrbitSession sShared = new OrbitSession();

	protected static class Held {
		final File mLockFile;
		final RandomAccessFile mRaf;
		final FileLock mLock;

		Held(File lockFile, RandomAccessFile raf, FileLock lock) {
			mLockFile = lockFile;
			mRaf = raf;
			mLock = lock;
		}
	}

	protected final Map<String, Held> mHeld = new HashMap<>();

	public static OrbitSession shared() {
		return sShared;
	}

	/**
	 * @return The lock file of a design file.
	 */
	public static File getLockFile(String path) {
		File f = new File(path).getAbsoluteFile();
		return new File(f.getParentFile(), "." + f.getName() + ".lock");
	}

	protected static String key(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return new File(path).getAbsolutePath();
		}
	}

	protected static String describeSelf() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			host = "unknown host";
		}
		return String.format("user %s on %s (process %s)", System.getProperty("user.name"), host,
				ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
	}

	/**
	 * Takes the lock on a design file.
	 *
	 * @return True when this instance holds the lock (also when it already did), false when
	 *         another instance holds it or the lock file cannot be written.
	 */
	public synchronized boolean lock(String path) {
		if (path == null) {
			return false;
		}
		String k = key(path);
		if (mHeld.containsKey(k)) {
			return true;
		}
		File lockFile = getLockFile(k);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(lockFile, "rw");
			FileChannel ch = raf.getChannel();
			FileLock lock = ch.tryLock();
			if (lock == null) {
				raf.close();
				return false;
			}
			byte[] who = describeSelf().getBytes(StandardCharsets.UTF_8);
			ch.truncate(0);
			ch.write(ByteBuffer.wrap(who), 0);
			ch.force(false);
			mHeld.put(k, new Held(lockFile, raf, lock));
			return true;
		} catch (IOException | OverlappingFileLockException e) {
			ALog.logDebug(e, "Unable to lock '%s'.", lockFile.getPath());
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e1) {
					// nothing more to release
				}
			}
			return false;
		}
	}

	/**
	 * Releases the lock on a design file, if this instance holds it, and removes the lock file.
	 */
	public synchronized void unlock(String path) {
		if (path == null) {
			return;
		}
		Held h = mHeld.remove(key(path));
		if (h == null) {
			return;
		}
		try {
			h.mLock.release();
			h.mRaf.close();
		} catch (IOException e) {
			ALog.logDebug(e, "Unable to release lock '%s'.", h.mLockFile.getPath());
		}
		if (!h.mLockFile.delete()) {
			ALog.logDebug("Unable to delete lock file '%s'.", h.mLockFile.getPath());
		}
	}

	/**
	 * Warns that a design is being opened without its lock, naming the holder when known.
	 */
	public static void printReadWarningMessage(String path) {
		File lockFile = getLockFile(key(path));
		String holder = null;
		if (lockFile.isFile()) {
			try {
				holder = new String(Files.readAllBytes(lockFile.toPath()), StandardCharsets.UTF_8).trim();
			} catch (IOException e) {
				// the holder stays unknown
			}
		}
		if (holder != null && !holder.isEmpty()) {
			ALog.logWarn("Design '%s' is already open by %s. Changes saved by either session can overwrite the other's.",
					path, holder);
		} else {
			ALog.logWarn("Unable to lock design '%s'; it may be open in another session. Changes saved by either session can overwrite the other's.",
					path);
		}
	}
}
