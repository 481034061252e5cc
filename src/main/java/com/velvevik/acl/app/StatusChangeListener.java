package com.velvevik.acl.app;

/**
 * Told the status text of a view whenever it changes.
 */
@FunctionalInterface
public interface StatusChangeListener {
	void statusChanged(String text);
}
