package com.velvevik.acl.platform;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APlatformUtil;
import com.velvevik.acl.Version;

/**
 * Checks that a system library the program needs is present in a recent enough version.
 */
public abstract class LibraryChecker {
	protected final Version mRequired;
	protected Version mFound;

	protected LibraryChecker(Version required) {
		mRequired = required;
	}

	/** The version installed, or null when it cannot be told. */
	protected abstract Version findVersion();

	protected abstract String getLibraryName();

	/**
	 * True when the library's version is at least the required one, or when the check does not
	 * apply here.
	 */
	public boolean validate() {
		mFound = findVersion();
		if (mFound == null) {
			ALog.logDebug("Version of %s not known, not checked.", getLibraryName());
			return true;
		}
		ALog.logDebug("Found %s %s, %s or newer required.", getLibraryName(), mFound, mRequired);
		return mFound.compareTo(mRequired) >= 0;
	}

	public String getSolution() {
		return String.format("This program needs %s %s or newer, but %s %s is installed. "
				+ "Please update the operating system or install a newer %s.", getLibraryName(), mRequired,
				getLibraryName(), mFound, getLibraryName());
	}

	/**
	 * Logs what is missing and how to get it; with gui (and a display) also shows it in a dialog.
	 */
	public void showSolution(boolean gui) {
		String msg = getSolution();
		ALog.logError("%s", msg);
		if (gui && !GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, msg, getLibraryName() + " too old", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The GNU C library, checked on Linux only. */
	public static class GLIBC extends LibraryChecker {
		public GLIBC(Version required) {
			super(required);
		}

		@Override
		protected String getLibraryName() {
			return "glibc";
		}

		@Override
		protected Version findVersion() {
			if (!APlatformUtil.isLinuxPlatform()) {
				return null;
			}
			try {
				Process p = new ProcessBuilder("getconf", "GNU_LIBC_VERSION").redirectErrorStream(true).start();
				String line;
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					line = r.readLine();
				}
				p.waitFor();
				// "glibc 2.31"
				if (line == null || !line.startsWith("glibc")) {
					return null;
				}
				return Version.parse(line.substring("glibc".length()));
			} catch (IOException e) {
				return null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
}
