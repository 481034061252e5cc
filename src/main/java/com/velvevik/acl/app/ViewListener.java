package com.velvevik.acl.app;

/**
 * Told when views of a workspace open, close or become active.
 */
public interface ViewListener {

	void viewOpened(AAppView view);

	/**
	 * @return False to keep the view open.
	 */
	boolean viewClosing(AAppView view);

	void viewClosed(AAppView view);

	void activeViewChanged(AAppView oldView, AAppView newView);
}
