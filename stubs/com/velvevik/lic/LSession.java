// Stand-in for the licence client com.velvevik.lic.LSession, outside code that talks to a licence
// server. No licence server can be reached from this build, so this stand-in carries only the
// members the program calls and ALWAYS refuses: no feature is ever available, and every licence
// check in the program keeps its effect. There is no heartbeat; the registered failure action is
// kept but never fired, since no server connection exists that could be lost.
package com.velvevik.lic;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class LSession {

	/**
	 * Thrown where a licensed feature is refused.
	 */
	public static class NoLicenseException extends Exception {
		private static final long serialVersionUID = 1L;

		public NoLicenseException(String feature) {
			super(String.format("No license available for feature '%s'. %s", feature, LSession.getMessage()));
		}
	}

	private static final String MESSAGE = "No license server is available; this build uses a stand-in license client that grants no licenses.";

	private static LSession sSession = null;

	private final String mVersion;
	private final List<Action> mHeartbeatFailureActions = new ArrayList<>();

	private LSession(String version) {
		mVersion = version;
	}

	/**
	 * @return The session for the given application license version. The stand-in session is
	 *         created on the first call and shared afterwards.
	 */
	public static synchronized LSession getSession(String version) {
		if (sSession == null) {
			sSession = new LSession(version);
		}
		return sSession;
	}

	/**
	 * @return The message of the license system about its last failure.
	 */
	public static String getMessage() {
		return MESSAGE;
	}

	/**
	 * @return Always false: the stand-in has no license for any feature.
	 */
	public boolean checkAvailable(String feature) {
		return false;
	}

	/**
	 * Keeps the action to run when the license heartbeat fails. Without a server there is no
	 * heartbeat, so it is never run.
	 */
	public void registerHeartbeatFailureAction(Action action) {
		if (action != null && !mHeartbeatFailureActions.contains(action)) {
			mHeartbeatFailureActions.add(action);
		}
	}
}
