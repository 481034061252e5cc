package com.velvevik.tools.dbexplorer.tree;

import java.util.List;

import javax.swing.JMenuItem;

/**
 * An interface implemented by nodes that want to customize the context menus
 * shown when they are right-clicked.
 */
public interface ContextMenuSupport {
	/** Add menu items to a context menu for this object. */
	public void populateMenuItems(List<JMenuItem> items);
}
