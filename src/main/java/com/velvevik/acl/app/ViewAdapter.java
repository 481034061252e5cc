package com.velvevik.acl.app;

/**
 * A {@link ViewListener} that ignores every event and lets every view close; override the events
 * of interest.
 */
public class ViewAdapter implements ViewListener {

	@Override
	public void viewOpened(AAppView view) {
	}

	@Override
	public boolean viewClosing(AAppView view) {
		return true;
	}

	@Override
	public void viewClosed(AAppView view) {
	}

	@Override
	public void activeViewChanged(AAppView oldView, AAppView newView) {
	}
}
