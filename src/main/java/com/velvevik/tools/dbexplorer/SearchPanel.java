/*
 * Provides a collapsible search bar for a JTree. setTree builds a text search UI that walks the
 * tree breadth first and skips DbRelatedObjectsNode rows. Beside it are a close button and a "..."
 * button that pops up the caller's menu, to which the constructor adds a Help item once. Escape,
 * pressed anywhere inside the panel, hides it, as does the close button. requestFocus hands focus
 * to the search UI unless focus already lies within this panel.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.ATreeSearcher;
import com.velvevik.acl.ui.ATreeUtil;
import com.velvevik.acl.ui.AclResources;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;

public class SearchPanel extends JPanel {
    /**
     * Replaced by each setTree call and set before the constructor returns, because the
     * constructor calls setTree.
     */
    protected ATreeSearcher.UI mTreeSearchUI = null;
    protected JPopupMenu mMenu;

    public SearchPanel(JTree tree, JPopupMenu menu) {
        this.mMenu = menu;
        // Added here rather than in setTree, so calling setTree again does not duplicate the Help
        // item in the shared menu.
        this.mMenu.add(new JMenuItem(new ActionPatternHelp()));

        setTree(tree);

        // Setup keystrokes
        final String ACTION_CLOSE = "CloseControl";
        // The binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape hides the panel whenever
        // any child, not only the panel itself, has focus.
        this.getActionMap().put(ACTION_CLOSE, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchPanel.this.setVisible(false); // close myself
            }
        });
        this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), ACTION_CLOSE);
    }

    public void setTree(JTree tree) {
        // Removes the previous controls, so a new tree replaces the old search UI instead of
        // adding a second one.
        this.removeAll();
        GridBagManager l = GridBagManager.layout(this);
        // A path is searchable unless its last component is a DbRelatedObjectsNode.
        ATreeUtil.TreePathFilter filter = p -> {
            final Object obj = p.getLastPathComponent();
            return !(obj instanceof DbExplorerPanel.DbRelatedObjectsNode);
        };

        // The tree's current selection path is passed to the searcher when the search UI is built.
        mTreeSearchUI = new ATreeSearcher.UI(tree, tree.getSelectionPath(), ATreeSearcher.DefaultNodeToString, filter);
        mTreeSearchUI.setButtonIcons(OrbitIcons.SRCH_PREV, OrbitIcons.SRCH_PREV_X, OrbitIcons.SRCH_NEXT, OrbitIcons.SRCH_NEXT_X);
        mTreeSearchUI.setButtonText(null, null);
        mTreeSearchUI.getSearcher().setIteration(ATreeSearcher.BREADTHFIRST);
        mTreeSearchUI.setCancelable(true);

        l.add(mTreeSearchUI, GridBagManager.FILLX.noInsets());
        l.push(GridBagManager.RIGHT);
        JButton btnClose = (JButton) l.add(new JButton(), GridBagManager.RIGHT.insets(0, 0, 0, 1));
        btnClose.setIcon(AFloatWindow.ICON_CLOSE);
        btnClose.setMargin(new Insets(0, 0, 0, 0));
        btnClose.addActionListener((e) -> setVisible(false));
        btnClose.setSize(16, 16);

        l.newline();
        JButton btnMenu = new JButton();
        btnMenu.setAction(new AbstractAction("...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast requires the application workspace to be an OrbitGuiWS; any other
                // workspace type throws ClassCastException here.
                OrbitGuiWS ws = (OrbitGuiWS) OrbitIO.getApp().getWorkspace();
                ws.beautify(SearchPanel.this.mMenu);

                // align left: align my x-axis from bottom
                SearchPanel.this.mMenu.show(btnMenu, 0, btnMenu.getHeight());
            }
        });
        l.add(btnMenu, GridBagManager.RIGHT.insets(0, 0, 0, 1));
        l.pop();

        UIUtil.makeToolBarButton(btnClose);
        UIUtil.makeToolBarButton(btnMenu);
    }

    public ATreeSearcher.UI getTreeSearchUI() {
        return mTreeSearchUI;
    }

    @Override
    public void requestFocus() {
        // If the focus owner already sits inside this panel, for example on the close button, the
        // method returns and leaves focus where it is; otherwise focus goes to the search UI.
        Component curFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (curFocus != null) {
            SearchPanel nf = (SearchPanel) UIUtil.getAncestorOfType(curFocus, SearchPanel.class);
            if (nf != null) {
                if (nf == this) {
                    return;
                }
            }
        }
        mTreeSearchUI.requestFocus();
    }

    public static class ActionPatternHelp extends AbstractAction {
        public ActionPatternHelp() {
            super("Help", AclResources.ICON_UNKNOWN);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens a documentation page through ABrowserControl; it takes no input from the
            // search.
            ABrowserControl.displayURL("http://docs.oracle.com/javase/6/docs/api/java/util/regex/Pattern.html#sum");
        }
    }
}
