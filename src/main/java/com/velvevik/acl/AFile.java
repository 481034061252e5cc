package com.velvevik.acl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

//!
//! File helpers.
//!
public class AFile {
	//! how long openAndLockWithTimeout waits for a lock held by someone else
	public static final long LOCK_TIMEOUT_MS = 10000;
	private static final long LOCK_RETRY_MS = 100;

	private AFile() {
	}

	//!
	//! thrown when a file stays locked by another process
	//!
	@SuppressWarnings("serial")
	public static class InUseException extends Exception {
		public InUseException(String msg) {
			super(msg);
		}
	}

	//!
	//! the extension without the dot ("v" for "top.v"), null when the name has none
	//!
	public static String getExtension(File f) {
		if (f == null)
			return null;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || dot == name.length() - 1)
			return null;
		return name.substring(dot + 1);
	}

	public static boolean isFileReadable(File f) {
		return f != null && f.isFile() && f.canRead();
	}

	public static boolean isFileReadable(String path) {
		return path != null && isFileReadable(new File(path));
	}

	//!
	//! the text with every character that is not allowed in a file name replaced by '_'
	//!
	public static String escapeName(String name) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	//!
	//! MD5 of the file contents as lower-case hex, empty when the file can't be read
	//!
	public static Optional<String> getMD5(File f) {
		try (InputStream in = Files.newInputStream(f.toPath())) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return Optional.of(sb.toString());
		} catch (IOException | NoSuchAlgorithmException e) {
			ALog.logDebug(e, "Unable to compute MD5 of '%s'.", f);
			return Optional.empty();
		}
	}

	//!
	//! a new temporary file; on failure empty, and the error is logged at logLevel if given
	//!
	public static Optional<File> createTempFile(String prefix, String suffix, Optional<ALog.ALogLevel> logLevel) {
		try {
			return Optional.of(File.createTempFile(prefix, suffix));
		} catch (IOException e) {
			logLevel.ifPresent(lvl -> ALog.log(lvl, e, "Unable to create temporary file '%s*%s'.", prefix, suffix));
			return Optional.empty();
		}
	}

	//!
	//! delete a directory with all its contents; each failure is logged at logLevel if given
	//!
	public static boolean deleteDirectory(File dir, Optional<ALog.ALogLevel> logLevel) {
		boolean ok = true;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				try {
					Files.delete(p);
				} catch (IOException e) {
					ok = false;
					logLevel.ifPresent(lvl -> ALog.log(lvl, e, "Unable to delete '%s'.", p));
				}
			}
		} catch (IOException e) {
			logLevel.ifPresent(lvl -> ALog.log(lvl, e, "Unable to delete directory '%s'.", dir));
			return false;
		}
		return ok;
	}

	//!
	//! open a file channel and lock it (shared or exclusive), waiting up to LOCK_TIMEOUT_MS while
	//! another process holds a conflicting lock
	//!
	public static FileChannel openAndLockWithTimeout(Path path, boolean shared, OpenOption... options)
			throws IOException, InterruptedException, InUseException {
		FileChannel ch = FileChannel.open(path, options);
		long end = System.currentTimeMillis() + LOCK_TIMEOUT_MS;
		try {
			while (true) {
				FileLock lock;
				try {
					lock = ch.tryLock(0, Long.MAX_VALUE, shared);
				} catch (OverlappingFileLockException e) {
					lock = null;
				}
				if (lock != null)
					return ch;
				if (System.currentTimeMillis() >= end)
					throw new InUseException(String.format("File '%s' is in use.", path));
				Thread.sleep(LOCK_RETRY_MS);
			}
		} catch (IOException | InterruptedException | InUseException | RuntimeException e) {
			ch.close();
			throw e;
		}
	}
}
