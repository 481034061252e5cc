package com.velvevik.orbit.ui;

import com.velvevik.acl.geom.ARect;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * INTERNAL: Encapsulates a view's bounds and origin to provide an instance
 * of zoom/pan state.
 *
 * Holds together ARect worldBounds, Point origin, and
 * Rectangle screenBounds to track the requested bounds and origin 
 * from the outside world and the current screen bounds. 
 */
public class BoundsAndOrigin {
	/**
	 * World-space bounds. All three fields stay null until set, and the setters accept null.
	 */
	ARect worldBounds;

	Point origin;

	Rectangle screenBounds;

	/**
	 * Returns the world bounds.
	 * @return the world bounds.
	 */
	public ARect getWorldBounds() {
		return worldBounds;
	}

	/**
	 * Sets the world bounds.
	 * @param bounds to set
	 */
	public void setWorldBounds(ARect bounds) {
		// Keeps the caller's object itself, so later changes the caller makes to it show up here.
		this.worldBounds = bounds;
	}

	/**
	 * Gets the origin of this Bounds described in screen coordinates.
	 * @return the origin.
	 */
	public Point getOrigin() {
		return origin;
	}

	/**
	 * Sets the origin of this bounds described in screen coordinates.
	 * @param origin
	 */
	public void setOrigin(Point origin) {
		// Keeps the given Point itself, not a copy.
		this.origin = origin;
	}

	/**
	 * Gets the screen bounds.
	 * @return the current screen bounds.
	 */
	public Rectangle getScreenBounds() {
		return screenBounds;
	}

	/**
	 * Sets the screen bounds.
	 * @param deviceScreenBounds
	 */
	public void setScreenBounds(Rectangle deviceScreenBounds) {
		// Keeps the given Rectangle itself, not a copy.
		this.screenBounds = deviceScreenBounds;
	}

}
