/*
 * Declares a class with no fields or methods.
 */
package com.velvevik.orbit.automation.wirebonder;

public class BondFingerOrienter 
{
}
