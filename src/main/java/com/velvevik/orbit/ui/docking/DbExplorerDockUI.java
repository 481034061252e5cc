/*
 * Fills the toolbar of the database explorer dock with five buttons bound to one DbExplorerPanel:
 * collapse, refresh, search, search selected and properties. installToolBar clears the existing
 * actions first, so calling it again rebinds the toolbar to another explorer instead of stacking
 * duplicate buttons.
 */
package com.velvevik.orbit.ui.docking;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CButton;

import com.velvevik.acl.ui.AclResources;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.side_panels.DbExplorerConfigDialog;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

public class DbExplorerDockUI {
    private DbExplorerDockUI(){}

    public static void installToolBar(DefaultSingleCDockable dock, DbExplorerPanel explorer){
        // Without this, every new install would append another full set of buttons.
        DockingUtil.clearActions(dock);

        // The add order gives the toolbar layout: collapse and refresh, then the two searches,
        // then properties.
        dock.addAction(new CollapseNodeAction(explorer));
        dock.addAction(new RefreshNodeAction(explorer));

        dock.addAction(new SearchNodeAction(explorer));
        dock.addAction(new SearchSelectedNodeAction(explorer));

        dock.addAction(new ExplorerPropertyAction(explorer));
    }

    /**
     * Each action class captures the explorer passed to its constructor, and clicking calls into
     * that instance only.
     */
    public static class CollapseNodeAction extends CButton{
        public CollapseNodeAction(DbExplorerPanel explorer){
            setText("Collapse Nodes");
            setIcon(UIUtil.getScaledIcon(AclResources.ICON_COLLAPSE,16,16));
            addActionListener(e-> explorer.collapseNodes());
        }
    }
    public static class RefreshNodeAction extends CButton{
        public RefreshNodeAction(DbExplorerPanel explorer){
            setText("Refresh All Nodes");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.REFRESH,16,16));
            addActionListener(e-> explorer.refresh());
        }
    }
    public static class SearchSelectedNodeAction extends CButton{
        public SearchSelectedNodeAction(DbExplorerPanel explorer){
            setText("Search Selected");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.SELECT,16,16));
            // Opens the search panel variant that works from the current selection, as opposed to
            // the plain search below.
            addActionListener(e-> explorer.showSearchSelectedPanel());
        }
    }
    public static class SearchNodeAction extends CButton{
        public SearchNodeAction(DbExplorerPanel explorer){
            setText("Search");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.SRCH,16,16));
            addActionListener(e-> explorer.showSearchPanel());
        }
    }
    public static class ExplorerPropertyAction extends CButton{
        public ExplorerPropertyAction(DbExplorerPanel explorer){
            setText("Properties...");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.COG,16,16));
            // Opens the configuration dialog for this particular explorer.
            addActionListener(e-> DbExplorerConfigDialog.show(explorer));
        }
    }
}
