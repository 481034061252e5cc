/*
 * Puts two title-bar buttons on a dockable: one reruns the view-options node refresh, and the
 * other opens the layer table through the editor's shared action.
 */
package com.velvevik.orbit.ui.docking;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CButton;

import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.side_panels.ViewOptionsPanel;
import com.velvevik.orbit.ui.table_editor.EditLayerUI;

import javax.swing.Action;

public class ViewOptionDockUI {

    private ViewOptionDockUI() { }

    public static void installToolBar(DefaultSingleCDockable dock) {
        DockingUtil.clearActions(dock);
        dock.addAction(new RefreshNodeAction());
	    dock.addAction(new LayerTableAction());
    }

    public static class RefreshNodeAction extends CButton {
        public RefreshNodeAction() {
            setText("Refresh All Nodes");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.REFRESH, 16, 16));
            // A fresh refresh action is built on each click and given a null event.
            addActionListener(e -> new ViewOptionsPanel.ActionRefreshNodes().actionPerformed(null));
        }
    }

	public static class LayerTableAction extends CButton {
		public LayerTableAction() {
			setText("Layer Table");
			setIcon(UIUtil.getScaledIcon(OrbitIcons.TABLE, 16, 16));
			addActionListener(e -> {
				// When the editor supplies no action, the click does nothing.
				Action action = EditLayerUI.getAction();
				if (action != null) {
					action.actionPerformed(null);
				}
			});
		}
	}
}
