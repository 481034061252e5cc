/*
 * Flip-chip feasibility entry points: the check always returns true, and create only logs a
 * warning without opening any window.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;

import java.awt.Window;

public class FlipchipFeasibilityUI {

	public static boolean verifyFlipChipable() {
		return true;
	}

	public static void create( Window owner, AAppView view ) {
		ALog.logWarn( "Unimplemented" );
	}
}
