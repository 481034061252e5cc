package com.velvevik.acl.app;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

/**
 * Base of an application's main window workspace: the views it shows, the current view, and the
 * listeners of view events. Subclasses fire the events.
 */
public abstract class AAppGuiWS {

	protected final List<ViewListener> mViewListeners = new ArrayList<>();

	public void addViewListener(ViewListener l) {
		if (l != null && !mViewListeners.contains(l)) {
			mViewListeners.add(l);
		}
	}

	public void removeViewListener(ViewListener l) {
		mViewListeners.remove(l);
	}

	public abstract JFrame getMainFrame();

	/**
	 * @return The active view, or null.
	 */
	public abstract AAppView getCurrentView();

	public abstract void refreshCurrentView(boolean now);

	/**
	 * Closes the workspace.
	 *
	 * @return False when the user keeps it open.
	 */
	public abstract boolean close();
}
