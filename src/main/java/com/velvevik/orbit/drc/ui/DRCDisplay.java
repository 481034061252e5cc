/*
 * Shows the checks in a DRC.Checks and their violations as a tree, with the selected node's HTML
 * description in a read-only pane beside it. Check nodes build their children from each check's
 * violations, and the root builds one child per check. Selecting a violation can run its "Select",
 * "Show" and "Zoom To" actions, depending on the checkboxes, and adds a link for each available
 * action. Links, the context menu and selection all run actions by name through doViolationAction.
 * getActions builds the action list, adding a built-in Zoom To first when the Db's view is a
 * DesignView2D.
 */
package com.velvevik.orbit.drc.ui;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.ui.AContextMenu;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.drc.DRC;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The DRCDisplay is the top level DRC display in Orbit and provides a GUI for inspecting DRC violations.
 */
public class DRCDisplay extends JPanel {
    /**
     * Used to find the workspace view and the current selection for the checked design.
     */
    protected Db mDb;
    /**
     * The only source of the tree's check rows; RootNode walks it in iteration order.
     */
    protected DRC.Checks mChecks;
    protected JTree mTree;
    protected HTMLViewer mHtmlViewer;
    protected JCheckBox mCbZoomOnSel;
    protected JCheckBox mCbSelectOnSel;
    protected JCheckBox mCbShowOnSel;

    public DRCDisplay(Db layout, final DRC.Checks checks) {
        mDb = layout;
        mChecks = checks;

        GridBagManager layoutMgr = GridBagManager.layout(this);

        ATreeModel treeModel = new ATreeModel();
        // The root stays hidden (setRootVisible(false)), so each check appears as a top-level row.
        treeModel.setRoot(new RootNode(treeModel));

        mTree = new ATree(treeModel);
        mTree.setShowsRootHandles(true);
        mTree.setRootVisible(false);
        UIUtil.expandTreeLevels(mTree, 1);

        mHtmlViewer = new HTMLViewer();

        ASplitPane splitter = new ASplitPane(1, new JScrollPane(mTree), new JScrollPane(mHtmlViewer));
        layoutMgr.add(splitter, GridBagManager.FILLALL_REMAINX);
        layoutMgr.newline();
        layoutMgr.pushFillXRemainX();
            layoutMgr.add("On select:");
            mCbZoomOnSel = layoutMgr.add(new JCheckBox("Zoom To"));
            // Zoom To and Select start checked and Show starts unchecked, so a plain click zooms
            // to and selects a violation.
            mCbZoomOnSel.setSelected(true);
            mCbSelectOnSel = layoutMgr.add(new JCheckBox("Select"));
            mCbSelectOnSel.setSelected(true);
            mCbShowOnSel = layoutMgr.add(new JCheckBox("Show"));
            layoutMgr.addFillX();
        layoutMgr.pop();

        // Single selection lets the listener and the link handler both rely on
        // getLastSelectedPathComponent naming the one node to act on.
        mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mTree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                // Every node under the hidden root is a CheckNode or a ViolationNode, both
                // DescriptiveNode subclasses, so the cast holds for visible rows.
                DescriptiveNode node = (DescriptiveNode) mTree.getLastSelectedPathComponent();
                if (node == null)
                    mHtmlViewer.setText("");
                else {
                    String text = node.getDescription();
                    if (node instanceof ViolationNode) {
                        DRC.Violation violation = ((ViolationNode)node).mViolation;

                        IterableIterator<Action> actions = getActions(violation);
                        if (actions.hasNext()) {
                            text += "<div id='links'>";
                            for (Action a : actions) {
                                text += String.format("<a class='ActionLink' href='http://action/%s'>%s</a> ", a.getValue(Action.NAME), a.getValue(Action.NAME));
                            }
                            text += "</div>";
                        }

                        if (mCbSelectOnSel.isSelected()) {
                            // Clearing first leaves only this violation's objects selected
                            // afterwards; a Db with no current selection skips the clear.
                            Selection selection = Selection.getCurrentSelectionForDb(mDb);
                            if (selection != null)
                                selection.clear();
                            // doViolationAction silently returns false when the violation offers
                            // no action of that name, so a missing action does nothing.
                            doViolationAction(violation, "Select", "ViolationSelected");
                        }

                        if (mCbShowOnSel.isSelected()) {
                            // Show only runs in a DesignView2D, and earlier show-me marks are
                            // cleared so only the current violation is marked.
                            AAppView view = OrbitIO.getOrbitIO().getWorkspace().getView(mDb);
                            if (view instanceof DesignView2D) {
                                DesignView2D v2d = (DesignView2D)view;
                                v2d.getShowMeTheWay().clearShowMe();
                                doViolationAction(violation, "Show", "ViolationSelected");
                            }
                        }

                        // Zoom runs after Select and Show, so the view ends framed on the
                        // violation.
                        if (mCbZoomOnSel.isSelected())
                            doViolationAction(violation, "Zoom To", "ViolationSelected");
                    }

                    // Check nodes reach this point too and show their summary without any action
                    // links.
                    mHtmlViewer.setText(text);
                }
            }

        });

        AContextMenu.install(mTree, new AContextMenu.MenuProvider() {
            public void showMenu(Component c, int x, int y) {
                // Right-clicking empty space does nothing. Right-clicking an unselected row
                // selects it first, which fires the selection listener and its on-select actions
                // before the menu opens.
                TreePath p = mTree.getPathForLocation(x, y);
                if (p == null)
                    return;
                if (!mTree.getSelectionModel().isPathSelected(p))
                    mTree.setSelectionPath(p);
                if (p.getLastPathComponent() instanceof ViolationNode) {
                    DRC.Violation v = ((ViolationNode)p.getLastPathComponent()).mViolation;
                    IterableIterator<Action> actions = getActions(v);
                    // Violations with no actions at all get no popup.
                    if (!actions.hasNext())
                        return;

                    JPopupMenu m = new JPopupMenu();
                    for (Action a : actions)
                        m.add(a);
                    UIUtil.setMnemonics(m);
                    m.show(c, x, y);
                }
            }
        });
    }

    /**
     * Builds a new list of new Action objects on every call. Callers therefore call it again
     * instead of reusing a returned iterator.
     */
    protected IterableIterator<Action> getActions(final DRC.Violation violation) {
        LinkedList<Action> actions = new LinkedList<Action>();

        AAppView view = OrbitIO.getOrbitIO().getWorkspace().getView(mDb);
        if (view instanceof DesignView2D) {
            final DesignView2D v2d = (DesignView2D) view;
            AbstractAction zoomTo = new AbstractAction("Zoom To") {
                public void actionPerformed(ActionEvent e) {
                    // Reads the violation's bounds when the action runs, not when the list is
                    // built.
                    v2d.getCanvas().zoomTo(violation.getBounds());
                }
            };
            actions.add(zoomTo);
        }
        actions.addAll(violation.getActions());

        return new AIterableItr(actions);
    }

    /**
     * Takes the given action from one of the Violations from the violation node and performs it.
     * @param v the Violation to perform the action on
     * @param actionName the action to search for
     * @param actionCmd the action cmd String to append to the ActionEvent
     * @return true if the actionName could be found
     */
    protected boolean doViolationAction(DRC.Violation v, String actionName, String actionCmd) {
        // The first action whose NAME matches wins. Because the built-in Zoom To is added before
        // the violation's own actions, it takes precedence over a violation action also named
        // "Zoom To".
        for (Action a : getActions(v)) {
            if (a.getValue(Action.NAME).equals(actionName)) {
                // The event source is this panel. The command is "ViolationSelected" for
                // selection-driven runs and the link's description for link clicks.
                ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCmd);
                a.actionPerformed(event);
                return true;
            }
        }
        return false;
    }

    /**
     * Common type for selectable rows: supplies the HTML that the viewer shows when the row is
     * selected.
     */
    protected abstract class DescriptiveNode extends ALazyTreeNode {
        public DescriptiveNode(ATreeNode parent) {
            super(parent);
        }

        public abstract String getDescription();
    }

    protected class RootNode extends ALazyTreeNode {
        public RootNode(ATreeModel model) {
            super(model);
        }

        /**
         * One CheckNode per check, in the order mChecks yields them.
         */
        public ArrayList<? extends ATreeNode> populateChildren() {
            ArrayList<CheckNode> list = new ArrayList<CheckNode>();

            for (DRC.Check c : mChecks)
                list.add(new CheckNode(this, c));

            return list;
        }

        public String getText() {
            return "Checks and Violations";
        }
    }

    protected class CheckNode extends DescriptiveNode {
        protected DRC.Check mCheck;

        public CheckNode(RootNode parent, DRC.Check check) {
            super(parent);
            // Turns off child sorting for the violation rows under this check.
            setSortChildren(false);
            mCheck = check;
        }

        public ArrayList<? extends ATreeNode> populateChildren() {
            ArrayList<ViolationNode> list = new ArrayList<ViolationNode>();

            for (DRC.Violation v : mCheck.getViolations())
                list.add(new ViolationNode(this, v));

            return list;
        }

        public String getText() {
            // The label shows violations found over test cases run. A check "Width" with 3
            // violations and 120 test cases reads "Width (3/120)"; with a null count it reads
            // "Width (3/?)".
            Integer testcases = mCheck.getTestCaseCount();
            if (testcases != null)
                return String.format("<html>%s <font color='gray'>(%d/%d)</font>", mCheck.getName(), getChildCount(), testcases);
            else
                return String.format("<html>%s <font color='gray'>(%d/?)</font>", mCheck.getName(), getChildCount());
        }

        public String getDescription() {
            String res = String.format("<div><span class='label'>Check:</span> <span class='value'>%s</span></div>", mCheck.getName());
            // The count comes from the check's own violation list rather than the tree's child
            // count.
            res += String.format("<div><span class='label'>Violations:</span> <span class='value'>%d</span></div>", mCheck.getViolations().size());
            return res;
        }

        /**
         * A check with no violations shows no expand handle.
         */
        public boolean isLeaf() {
            return getChildCount() == 0;
        }
    }

    protected class ViolationNode extends DescriptiveNode {
        protected DRC.Violation mViolation;

        public ViolationNode(CheckNode parent, DRC.Violation v) {
            super(parent);
            mViolation = v;
        }

        /**
         * Violations are always leaves and allow no children, matching populateChildren returning
         * null.
         */
        public boolean isLeaf() {
            return true;
        }

        public boolean getAllowsChildren() {
            return false;
        }

        public ArrayList<? extends ATreeNode> populateChildren() {
            return null;
        }

        public String getText() {
            return mViolation.getName();
        }

        public String getDescription() {
            return mViolation.getDescription();
        }

        public Icon getIcon() {
            return OrbitIcons.DRC_ERROR;
        }
    }

    public class HTMLViewer extends JTextPane {
        public HTMLViewer() {
            HTMLEditorKit hek = new HTMLEditorKit();
            setBorder(null);
            setEditorKit(hek);
            setEditable(false);
            addHyperlinkListener(mLinkListener);

            HTMLDocument doc = (HTMLDocument) hek.createDefaultDocument();
            StyleSheet styleSheet = doc.getStyleSheet();

            // span.label matches CheckNode descriptions, and div#links styles the action-link
            // block built by the selection listener.
            styleSheet.addRule("body {font-family: sans-serif; text-indent:-8px; margin-left:12px; margin-right:4px}");
            styleSheet.addRule("td {padding: 1px; border-width: 1px}");
            styleSheet.addRule("th {text-align: left}");
            styleSheet.addRule("h1 {text-decoration:none; margin-bottom:2px; margin-top:0px; font-size:1.1em}");
            styleSheet.addRule("h2 {text-decoration:none; margin-bottom:2px}");
            styleSheet.addRule("h3 {text-decoration:underline; margin-bottom:2px}");
            styleSheet.addRule("pre {font-size: x-small; font-family: sans-serif}");
            styleSheet.addRule("span.label {font-weight:bold}");
            styleSheet.addRule("div#links {margin-top:4px; text-align:right}");
            styleSheet.addRule("div#links a {text-decoration:none; background: #DDDDFF}");

            setDocument(doc);
        }

        @Override
        public void setText(String t) {
            // Moving the caret to 0 scrolls each new description back to its top instead of
            // keeping the old scroll position.
            super.setText(t);
            setCaretPosition(0);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Keeps the viewer at least 400 pixels wide in the split pane, however narrow its
            // content.
            d.width = Math.max(d.width, 400);
            return d;
        }

        HyperlinkListener mLinkListener = new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks count; hover ENTERED/EXITED events are ignored.
                if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
                    return;

                URL url = e.getURL();
                // Links whose host is not "action", for example ones inside a violation's own
                // description, are ignored here.
                if (url.getHost().equals("action")) {
                    // The URL path includes a leading slash ("/Select"), so substring(1) recovers
                    // the action name.
                    String actionName = url.getPath().substring(1);

                    // The link always acts on the currently selected violation, which is the one
                    // whose description and links are displayed.
                    Object selNode = mTree.getLastSelectedPathComponent();
                    if (selNode instanceof ViolationNode) {
                        ViolationNode vn = (ViolationNode) selNode;
                        DRC.Violation v = vn.mViolation;

                        // The link's description becomes the ActionEvent command, so handlers can
                        // tell a link click from a selection-driven "ViolationSelected" run.
                        doViolationAction(v, actionName, e.getDescription());
                    }
                }
            }
        };

    }
}
