/*
 * Provides a search bar that steps through tree nodes whose objects are in the current design
 * selection, instead of matching text. setTree maps each DbObjNode row to its HierInst and skips
 * DbRelatedObjectsNode rows. It then tests each mapped instance against the Selection that was
 * looked up during that call. Escape, pressed anywhere inside the panel, hides it, as does the
 * close button. requestFocus hands focus to the jump UI unless focus already lies within this
 * panel.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.ATreeJumper;
import com.velvevik.acl.ui.ATreeSearcher;
import com.velvevik.acl.ui.ATreeUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;

public class SearchSelectedPanel extends JPanel {
    /**
     * Typed on HierInst<DbObject>: the jumper maps tree nodes to hierarchical instances and then
     * passes them to the matcher.
     */
    protected ATreeJumper.UI<HierInst<DbObject>> mTreeSearchUI = null;

    public SearchSelectedPanel(JTree tree) {
        this.setTree(tree);

        // Setup keystrokes
        final String ACTION_CLOSE = "CloseControl";
        this.getActionMap().put(ACTION_CLOSE, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchSelectedPanel.this.setVisible(false); // close myself
            }
        });
        this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), ACTION_CLOSE);
    }

    public void setTree(JTree tree) {
        // Removes the previous controls, so each call replaces the jump UI rather than stacking a
        // second one.
        this.removeAll();
        GridBagManager l = GridBagManager.layout(this);
        ATreeUtil.TreePathFilter filter = (p) -> {
            final Object obj = p.getLastPathComponent();
            return !(obj instanceof DbExplorerPanel.DbRelatedObjectsNode);
        };
        // Only DbObjNode rows yield an instance; every other node maps to null, which the matcher
        // rejects.
        ATreeJumper.TreeNodeMapper<HierInst<DbObject>> mapper = new ATreeJumper.TreeNodeMapper<HierInst<DbObject>>() {
        	@Override
        	public HierInst<DbObject> map(Object node) {
        		if (node instanceof DbExplorerPanel.DbObjNode) {
        			return ((DbExplorerPanel.DbObjNode) node).getHierInst();
        		}
        		return null;
        	}
        };
        // Design and selection are looked up only once per setTree call, and the matcher keeps
        // this Selection reference. When there is no design, selection is null and match always
        // returns false.
        final Design design = Design.getDesign(OrbitIO.getCurDb());
        final Selection selection = (design == null ? null : design.getCurSelection());
        ATreeJumper.JumpMatcher<HierInst<DbObject>> matcher = new ATreeJumper.JumpMatcher<HierInst<DbObject>>() {
        	@Override
        	public boolean match(HierInst<DbObject> obj) {
        		if (obj!= null && selection != null) {
        			// A PinTemplate row also matches when the selection holds that template's
        			// PinInstance on the path's device. For example, template P under device D
        			// matches if D's instance of P is selected at the same path.
        			if (obj.getDbObject() instanceof PinTemplate) {
        				PinTemplate pinT = (PinTemplate) obj.getDbObject();
        				if (selection.contains(obj.getPath(), PinInstance.getPinInstance(obj.getPath().getDevice(), pinT))) {
        					return true;
        				}
        			}
        			// Reached for every other object, and for a pin whose instance is not
        			// selected: the object itself must be in the selection at the same path.
        			return selection.contains(obj.getPath(), obj.getDbObject());
        		}
        		return false;
        	}
        };

        mTreeSearchUI = new ATreeJumper.UI<HierInst<DbObject>>(tree, mapper, matcher, filter);

        mTreeSearchUI.setButtonIcons(OrbitIcons.SRCH_PREV, OrbitIcons.SRCH_PREV_X, OrbitIcons.SRCH_NEXT, OrbitIcons.SRCH_NEXT_X);
        mTreeSearchUI.setButtonText(null, null);
        mTreeSearchUI.getSearcher().setIteration(ATreeSearcher.BREADTHFIRST);
        mTreeSearchUI.setCancelable(true);

        l.add(mTreeSearchUI, GridBagManager.FILLX.noInsets());
        // There is no menu button here, so the close button is the only control beside the jump
        // UI.
        JButton btnClose = (JButton) l.add(new JButton(), GridBagManager.RIGHT.insets(0, 0, 0, 1));
        btnClose.setIcon(AFloatWindow.ICON_CLOSE);
        btnClose.setMargin(new Insets(0, 0, 0, 0));
        btnClose.addActionListener((e) -> setVisible(false));
        btnClose.setSize(16, 16);

        UIUtil.makeToolBarButton(btnClose);
    }

    public ATreeJumper.UI<HierInst<DbObject>> getTreeSearchUI() {
        return mTreeSearchUI;
    }

    @Override
    public void requestFocus() {
        // If focus is already inside this panel, for example on the close button, it stays there;
        // otherwise the jump UI gets it.
        Component curFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (curFocus != null) {
            SearchSelectedPanel nf = (SearchSelectedPanel) UIUtil.getAncestorOfType(curFocus, SearchSelectedPanel.class);
            if (nf != null) {
                if (nf == this) {
                    return;
                }
            }
        }
        mTreeSearchUI.requestFocus();
    }

}
