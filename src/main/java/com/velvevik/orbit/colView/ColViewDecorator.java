package com.velvevik.orbit.colView;

/**
 * Registered in ColViewDecoratorRegistry and looked up there by name().
 */
public interface ColViewDecorator {
	// each decorator decides if it wants
	// to take over decoration or not
	public boolean decorate();

	// tooltip for the button:
	public String toolTip();

	// names to distinguish between different decorators
	public String name();
}
