/*
 * Thrown when a compass direction is not W, S, E or N.
 */
package com.velvevik.orbit.automation.iocellplacement;

public class IllegalDirectionException extends IllegalArgumentException {
    public IllegalDirectionException() {
        super("Unknown CompassDir");
    }
}
