/*
 * A non-floating toolbar whose entire content is replaced by load and which is placed into a
 * docking toolbar item by placeOnDockable. At placement, the dock item copies this toolbar's
 * current visibility, and the flat, borderless styling is applied afterwards.
 */
package com.velvevik.orbit.ui.core;

import bibliothek.gui.dock.toolbar.CToolbarItem;

import java.awt.Component;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JToolBar;

public class OrbitViewModeToolBar extends JToolBar {
    
    
    protected CToolbarItem mToolBarItem;

    public OrbitViewModeToolBar(String name, int horizontal) {
        super(name, horizontal);
        setFloatable(false);
    }
    
    
    public void load(List<Component> toolBarActions){
        // Clears the old components first so repeated loads do not pile up; the new components are
        // added in list order.
        removeAll();
        for (Component c : toolBarActions){
            add(c);
        }
    }
    
    public void placeOnDockable(CToolbarItem viewModeItem){
        mToolBarItem =viewModeItem;
        viewModeItem.setItem(this);
        viewModeItem.setVisible(isVisible());
        
        setOpaque(false);
        setFloatable(false);
        setBorderPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setBorder(BorderFactory.createEmptyBorder());
        
    }

    
}
