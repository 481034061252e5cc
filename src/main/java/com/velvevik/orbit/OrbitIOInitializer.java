package com.velvevik.orbit;

/**
 * Minimum interface for a function to register extensions at start-up.
 * 
 * @see OrbitIO
 * 
 */
public interface OrbitIOInitializer {
	/**
	 * Register custom extensions.
	 * 
	 * @return True to continue with environment initialization.
	 */
	public boolean initialize(OrbitIO io);
}
