/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.velvevik.acl.transformers;

public class Mover {

}
