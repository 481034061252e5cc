/*
 * Swing split pane whose constructors each pass their arguments straight to the matching
 * JSplitPane constructor and then set the divider to a fixed width. Every way of building one
 * therefore starts with the same thin divider.
 */
package com.velvevik.acl.ui;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * ASplitPane slightly customizes split pane behavior by setting the default divider size.
 */
public class ASplitPane extends JSplitPane {

    /**
     * Divider width in pixels, applied after each super call; setDividerSize can still change it
     * later on any instance.
     */
    protected static final int DEFAULT_DIVIDER_SIZE = 4;

    public ASplitPane() {
        super();
        setDividerSize(DEFAULT_DIVIDER_SIZE);
    }

    public ASplitPane(int newOrientation) {
        super(newOrientation);
        setDividerSize(DEFAULT_DIVIDER_SIZE);
    }

    public ASplitPane(int newOrientation, boolean newContinuousLayout) {
        super(newOrientation, newContinuousLayout);
        setDividerSize(DEFAULT_DIVIDER_SIZE);
    }

    public ASplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent) {
        super(newOrientation, newLeftComponent, newRightComponent);
        setDividerSize(DEFAULT_DIVIDER_SIZE);
    }

    public ASplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent, Component newRightComponent) {
        super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
        setDividerSize(DEFAULT_DIVIDER_SIZE);
    }

}
