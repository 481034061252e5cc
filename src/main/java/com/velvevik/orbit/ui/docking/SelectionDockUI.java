/*
 * Non-instantiable class with no members beyond its private constructor.
 */
package com.velvevik.orbit.ui.docking;

public class SelectionDockUI {

    private SelectionDockUI() { }
}
