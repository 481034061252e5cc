package com.velvevik.acl.app;

import java.awt.Component;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.orbit.ui.core.ViewColorizer;

/**
 * A view of one design database in the application's workspace.
 */
public interface AAppView {

	/**
	 * The parts a view shows in the workspace's status bar.
	 */
	interface ViewStatus {
		JComponent getViewComponent();

		JComponent getLocationComponent();
	}

	Db getDb();

	String getTitle();

	/**
	 * @return The full description of the view (for example the design's path), or null.
	 */
	String getDescription();

	Component getComponent();

	/**
	 * @return The view's actions, by name.
	 */
	ActionMap getActions();

	/**
	 * @return The distance unit the view shows values in.
	 */
	Unit getUnit();

	/**
	 * Adds (register true) or removes a listener of the view's status text.
	 *
	 * @return The view's status bar parts, or null when it has none.
	 */
	ViewStatus registerStatusListener(StatusChangeListener l, boolean register);

	/**
	 * @return The view's entries of the workspace's View menu (a null entry is a separator).
	 */
	List<JMenuItem> getViewMenu();

	/**
	 * @return The view's actions for the view tool bar.
	 */
	List<Action> getToolBarActions();

	/**
	 * @return What the view shows and in which colors, or null for a view without one.
	 */
	ViewColorizer getColorizer();
}
