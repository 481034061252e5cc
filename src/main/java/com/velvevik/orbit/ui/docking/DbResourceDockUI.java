/*
 * Holds a refresh button for the resource manager dock. Clicking it calls refreshWorkspace on the
 * ResourceManPanel given to the constructor.
 */
package com.velvevik.orbit.ui.docking;

import bibliothek.gui.dock.common.action.CButton;

import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.side_panels.ResourceManPanel;

public class DbResourceDockUI {
    private DbResourceDockUI(){}

    public static class RefreshNodeAction extends CButton {
        public RefreshNodeAction(final ResourceManPanel manager){
            setText("Refresh All Nodes");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.REFRESH,16,16));
            // The captured manager means each button refreshes only its own panel.
            addActionListener(e->manager.refreshWorkspace());
        }
    }
}
