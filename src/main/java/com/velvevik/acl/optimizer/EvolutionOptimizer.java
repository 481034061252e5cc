/*
 * Declares an empty optimizer class with no fields or methods.
 */
package com.velvevik.acl.optimizer;

public class EvolutionOptimizer {}
