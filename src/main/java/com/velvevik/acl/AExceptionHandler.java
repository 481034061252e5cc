package com.velvevik.acl;

/**
 * Handles an exception that nothing else caught.
 */
public interface AExceptionHandler {

	/**
	 * @return true when the exception was dealt with and needs no further reporting
	 */
	boolean handle(Throwable t);
}
