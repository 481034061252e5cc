/*
 * Checks at start-up that the platform's GLIBC library is at least version 2.14, showing the
 * checker's suggested solution when it is not; main runs the same check on its own.
 */
package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Version;
import com.velvevik.acl.platform.LibraryChecker;

public class OrbitLibChecker {

	public static boolean validateGuiLibDependency() {
		ALog.logDebug("Starting Validate GUI library...");
		boolean result = true;
		LibraryChecker.GLIBC checker = new LibraryChecker.GLIBC(Version.create(2L, 14L));
		if (!checker.validate()) {
			checker.showSolution(false);
			result = false;
		}
		return result;
	}

	/**
	 * Runs the GUI library check.
	 * @param args unused
	 */
	public static void main(String[] args) {
		validateGuiLibDependency();
	}

}
