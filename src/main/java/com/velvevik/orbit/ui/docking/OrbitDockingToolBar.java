/*
 * Builds a fixed (non-floating) toolbar that holds one icon button per registered dockable.
 * Clicking a button looks up the dockable by its unique id in the application workspace. If the
 * dockable is hidden, it is focused and shown; otherwise it is hidden. A list holds every
 * registration for duplicate checks, and a map from dockable to button lets its icon be swapped
 * later. reset drops both and removes every button.
 */
package com.velvevik.orbit.ui.docking;

import bibliothek.gui.DockController;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.CDockFrontend;
import bibliothek.gui.dock.control.focus.DefaultFocusRequest;

import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;

public class OrbitDockingToolBar extends JToolBar {

    private List<DefaultSingleCDockable> mDocks = new ArrayList<>();

    private Map<DefaultSingleCDockable,  JButton> mDockMap = new HashMap<>();

    public OrbitDockingToolBar(String name, int alignment) {
        super(name, alignment);
        this.setVisible(true);
        this.setRollover(true);
        this.setFloatable(false);
    }

    /**
     * Duplicates are found by unique id, not by instance. A second dockable with an id already
     * present is rejected with false and leaves the toolbar unchanged.
     */
    public boolean addDockable(DefaultSingleCDockable dockable) {
        for (int i = 0; i < mDocks.size(); i++) {
            DefaultSingleCDockable d = mDocks.get(i);
            if (d.getUniqueId().equals(dockable.getUniqueId())) {
                return false;
            }
        }

        mDocks.add(dockable);

        // A dockable with no icon, or a zero-width one, is still registered but gets no button or
        // map entry, so updateTitleIcon later ignores it.
        if (dockable.getTitleIcon() != null && dockable.getTitleIcon().getIconWidth() > 0) {
            JButton btn = addButton(dockable);
            mDockMap.put(dockable, btn);
        }

        return true;
    }

    private JButton addButton(DefaultSingleCDockable dockable) {
        Icon titleIcon = dockable.getTitleIcon();
        String uniqueId = dockable.getUniqueId();
        // The action keeps only the id, so each click resolves whatever dockable the workspace
        // currently holds under that id.
        JButton btn = new JButton(new ToggleDockAction(uniqueId)) {
            // show the dockable title
            // as tooltip on button hover

            @Override
            public String getToolTipText() {
                return dockable.getTitleText();
            }
        };

        btn.setIcon(titleIcon);
        UIUtil.makeToolBarButton(btn);

        // The tooltip comes from an overridden getter and setToolTipText is never called, so the
        // button must be registered with the tooltip manager explicitly.
        ToolTipManager.sharedInstance().registerComponent(btn);
        add(btn);

        return btn;
    }

    private static class ToggleDockAction extends AbstractAction {
        private final String mDockId;

        public ToggleDockAction(String uniqueId) {
            mDockId = uniqueId;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
            DefaultSingleCDockable dockable = ws.getSingleDockable(mDockId);
            DockController control = ws.getDockingController().getController();
            CDockFrontend frontend = ws.getDockingController().intern();
            if (frontend.isHidden(dockable.intern())) {
                // Focus is requested before showing, so the dockable comes up as the focused one.
                control.setFocusedDockable(dockable.intern(), null, false);
                frontend.show(dockable.intern());
            } else {
                frontend.hide(dockable.intern());
            }
        }
    }

    public void updateTitleIcon(DefaultSingleCDockable d, Icon newIcon) {
        // The lookup uses the dockable object given to addDockable; any dockable that never got a
        // button returns here unchanged.
        JButton btn = mDockMap.get(d);
        if (btn == null) {
            return;
        }

        btn.setIcon(newIcon);
    }

    /**
     * Clearing the list lets previously added ids be registered again.
     */
    public void reset() {
        mDocks.clear();
        mDockMap.clear();
        removeAll();
    }
}
