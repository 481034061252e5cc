/*
 * Builds the workspace's File and Edit toolbars and places each into a docking toolbar item. The
 * File bar wires New, Open, a recent-files drop-down and Save to actions supplied statically by
 * OrbitGuiWS. The Edit bar's Undo and Redo buttons take their listeners from the workspace's named
 * actions and are kept as fields so that resetView can switch them on or off later.
 * setupEditToolBar must therefore run before resetView. The recent-files drop-down builds a new
 * popup from the workspace's most-recently-used design list on every click.
 */
package com.velvevik.orbit.ui.core;

import bibliothek.gui.dock.toolbar.CToolbarItem;

import com.velvevik.acl.AFileExplorer;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.ui.ADropDownAction;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class OrbitToolBarWS {

    /**
     * A disabled, non-rollover toolbar button that shows a vertical ellipsis in a darker shade of
     * the toolbar background; it serves as a visual separator between groups of buttons.
     */
    public static class SeparatorToolItem extends JButton {

        public SeparatorToolItem() {
            UIUtil.makeToolBarButton(this);
            setText("⋮");
            Color c = UIManager.getColor("ToolBar.background");
            setForeground(c.darker());
            setRolloverEnabled(false);
            setEnabled(false);
        }
    }

    /**
     * Workspace whose named actions supply the Undo and Redo listeners.
     */
    private OrbitGuiWS mGuiWS;
    /**
     * Kept as fields so that resetView can enable or disable these buttons after the bar has been
     * built.
     */
    private JButton mBtnUndo;
    private JButton mBtnRedo;

    public OrbitToolBarWS(OrbitGuiWS ws) {
        mGuiWS = ws;
    }

    public void setupFileToolBar(CToolbarItem fileItem) {
        JToolBar bar = new JToolBar("File");
        bar.setOpaque(false);
        bar.setFloatable(false);
        bar.setBorderPainted(false);
        bar.setMargin(new Insets(0, 0, 0, 0));
        bar.setBorder(BorderFactory.createEmptyBorder());

        // Setting the icon after construction replaces the action's icon on this button, and
        // clearing the text leaves an icon-only button; the tooltip supplies the label instead.
        JButton btnOpen = new JButton(OrbitGuiWS.getOpenDesignAction());
        btnOpen.setIcon(OrbitIcons.FILE_OPEN);
        btnOpen.setText("");
        btnOpen.setToolTipText("Open");
        UIUtil.makeToolBarButton(btnOpen);

        JButton btnNew = new JButton(OrbitGuiWS.getCreateDesignAction());
        btnNew.setIcon(OrbitIcons.NEW_FILE);
        btnNew.setText("");
        btnNew.setToolTipText("New");
        UIUtil.makeToolBarButton(btnNew);

        JButton btnSave = new JButton(OrbitGuiWS.getSaveDesignAction());
        btnSave.setIcon(OrbitIcons.FILE_SAVE);
        btnSave.setText("");
        btnSave.setToolTipText("Save");
        UIUtil.makeToolBarButton(btnSave);

        // The order of the add calls sets the on-screen order: New, Open, the recent-files arrow,
        // then Save.
        bar.add(btnNew);
        bar.add(btnOpen);
        // The arrow is anchored to the Open button, so the recent-files popup opens directly
        // beneath Open.
        JButton btnOpenRecent = ADropDownAction.makeButton(new ActionShowRecentFileMenu(btnOpen), btnOpen);
        bar.add(btnOpenRecent);
        bar.add(btnSave);
        fileItem.setItem(bar);

        fileItem.setVisible(true);
    }

    void setupEditToolBar(CToolbarItem editItem) {

        JToolBar bar = new JToolBar("Edit");
        bar.setOpaque(false);
        bar.setFloatable(false);
        bar.setBorderPainted(false);
        bar.setMargin(new Insets(0, 0, 0, 0));
        bar.setBorder(BorderFactory.createEmptyBorder());

        // Both buttons start disabled and only resetView enables them. The action is attached as a
        // listener rather than through setAction, so the button's enabled state is not bound to
        // the action's.
        mBtnUndo = new JButton(OrbitIcons.UNDO);
        mBtnUndo.setEnabled(false);
        mBtnUndo.addActionListener(mGuiWS.getAction("Undo"));
        mBtnUndo.setText("");
        mBtnUndo.setToolTipText("Undo");
        UIUtil.makeToolBarButton(mBtnUndo);

        mBtnRedo = new JButton(OrbitIcons.REDO);
        mBtnRedo.setEnabled(false);
        mBtnRedo.addActionListener(mGuiWS.getAction("Redo"));
        mBtnRedo.setToolTipText("Redo");
        mBtnRedo.setText("");
        UIUtil.makeToolBarButton(mBtnRedo);

        bar.add(mBtnUndo);
        bar.add(mBtnRedo);

        editItem.setItem(bar);

        editItem.setVisible(true);
    }

    /**
     * Enables both buttons whenever a view is present and disables both when newView is null; it
     * never checks whether anything can actually be undone or redone.
     */
    void resetView(AAppView newView) {

        mBtnRedo.setEnabled(newView != null);
        mBtnUndo.setEnabled(newView != null);

    }

    /**
     * Action behind the small arrow next to Open; each trigger rebuilds the popup from the current
     * workspace's most-recently-used designs.
     */
    private static class ActionShowRecentFileMenu extends AbstractAction {

        private AbstractButton mOri;

        public ActionShowRecentFileMenu(AbstractButton b) {
            // Uses the look and feel's descending-sort icon as the arrow; if no such icon is
            // defined, a "▼" text label is used instead.
            super("", UIManager.getIcon("Table.decendingSortIcon"));
            if (UIManager.getIcon("Table.decendingSortIcon") == null) {
                putValue(NAME, "▼");
            }
            mOri = b;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            JPopupMenu menu = new JPopupMenu();
            OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
            List<File> files = ws.getMostRecentUsedDesign();
            int index = 0;
            // Entries are numbered from 1. A path longer than 30 characters is shown as its first
            // 30 characters followed by "...", while the tooltip keeps the full absolute path.
            for (File f : files) {
                // The item's action opens the file by its absolute path; the empty label is
                // overwritten by setText below.
                JMenuItem item = new JMenuItem(new OrbitGuiWS.OpenFileAction("", f.getAbsolutePath()));
                String shortPath = f.getAbsolutePath();
                if (shortPath.length() > 30) {
                    shortPath = shortPath.substring(0, 30) + "...";
                }
                item.setText(String.format("%d: %s [%s]", ++index, f.getName(), shortPath));
                item.setToolTipText(f.getAbsolutePath());
                menu.add(item);
            }
            ws.beautify(menu);
            // Shows the popup at the Open button's bottom-left corner: x is 0 and y is the
            // button's height.
            menu.show(mOri, 0, mOri.getHeight());
        }
    }

    /**
     * Opens the system file browser at the given file's directory, using the platform's icon for
     * that file as the action icon.
     */
    static class ActionOpenContainingFolder extends AbstractAction {

        private final File file;

        ActionOpenContainingFolder(File f) {
            putValue(SMALL_ICON, UIUtil.getSystemIcon(f));
            file = f;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AFileExplorer.browseFileDirectory(file);
        }
    }

}
