/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.velvevik.PlacementOpt;

public class PlacementOpt {
}
